/*
 * A dialog button listener that does nothing beyond the closing the dialog already does.
 */
package listeners;

import android.content.DialogInterface;

/**
 * A dialog button that only closes its dialog, as every alert dialog button does.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
