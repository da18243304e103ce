/*
 * Registered as an enabled back handler. It replaces the default back action by finishing the
 * activity and setting the fade pair as the exit transition.
 */
package ui;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

import com.lantavio.sleeptimer.R;

/**
 * Back on the About screen closes it with the fade.
 */
public final class AboutBackCallback extends OnBackPressedCallback {
    public final Activity activity;

    public AboutBackCallback(Activity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.finish();
        // Called right after finish, as the platform expects, so the fade replaces the default
        // closing animation.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
