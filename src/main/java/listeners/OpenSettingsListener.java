/*
 * Sends the user to this app's page in the system settings, where a refused permission can be
 * granted by hand.
 */
package listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Opens the app's page in the system settings, where a refused permission can be granted; the
 * activity opens it, so a fragment detached meanwhile does not matter.
 */
public final class OpenSettingsListener implements DialogInterface.OnClickListener {
    public final FragmentActivity activity;

    public OpenSettingsListener(Fragment fragment, FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The package: URI picks this app's details page; the intent goes through the stored
        // activity, not a fragment.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
