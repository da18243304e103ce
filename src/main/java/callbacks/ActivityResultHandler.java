/*
 * Receives the result of the device-admin request and updates the settings screen from the admin's
 * real state.
 */
package callbacks;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.lantavio.sleeptimer.activity.SettingsFragment;

/**
 * The answer of the device-admin request (23 is its index under the machine-made name): once the
 * admin is active, screen off is checked and the uninstall entry shown.
 */
public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    public final SettingsFragment fragment;

    public ActivityResultHandler(SettingsFragment fragment, int index) {
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // The result code is not read. Whether the admin is active now decides, so backing out of
        // the system screen leaves the switch unchanged.
        if (fragment.devicePolicyManager.isAdminActive(fragment.adminComponent)) {
            fragment.screenOff.setChecked(true);
            // The uninstall entry is added only here, once screen off can actually work.
            fragment.sleepTimerCategory.addPreference(fragment.screenOffUninstall);
        }
    }
}
