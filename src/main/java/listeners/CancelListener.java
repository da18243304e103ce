/*
 * Cancels the dialog, which also runs the dialog's cancel listener, unlike a plain dismiss.
 */
package listeners;

import android.content.DialogInterface;

/**
 * The settings dialog's cancel button.
 */
public final class CancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
