/*
 * Treats a cancelled ads dialog like its continue button, so cancelling still shows the ad.
 */
package listeners;

import android.content.DialogInterface;

import com.lantavio.sleeptimer.activity.MainActivity;

/**
 * A cancelled ads dialog goes on as "continue" (1 is its index under the machine-made name).
 */
public final class DismissListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public DismissListener(MainActivity activity, int index) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Case 2 ignores the button argument, so BUTTON_POSITIVE only fills the parameter.
        new DialogClickListener(activity, 2).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
