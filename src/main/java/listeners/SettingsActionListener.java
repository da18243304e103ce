/*
 * Serves as the settings screen's change, click and permission-result listener. The index given at
 * construction picks the branch taken in each of the three callbacks.
 */
package listeners;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.preference.Preference;

import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.activity.SettingsFragment;

/**
 * The settings screen's actions: 0 and 2 keep the fade-out and extend sliders' summaries current,
 * 1 asks for the notification permission, 3 and 4 open the privacy policy and the terms, 5 and 6
 * take the answers of the Bluetooth and notification permission requests.
 */
public final class SettingsActionListener implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, ActivityResultCallback<Boolean> {
    public final SettingsFragment fragment;
    public final int index;

    public SettingsActionListener(SettingsFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Any index other than 0 gets the minutes unit. For example, index 0 with 30 shows "30 "
        // followed by the seconds unit.
        int unit = index == 0 ? R.string.pref_playback_fade_out_duration_seconds : R.string.pref_adjust_interval_minutes;
        preference.setSummary(newValue + " " + fragment.getString(unit));
        // Returning true lets the preference store the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The answer comes back through the fragment's launcher, whose callback is an instance of
        // this class built with index 6.
        if (index == 1) {
            fragment.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            // Any index other than 3 opens the terms of service.
            int url = index == 3 ? R.string.privacy_policy_url : R.string.terms_of_service_url;
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(url))));
        }
        return true;
    }

    @Override
    public void onActivityResult(Boolean granted) {
        // Unboxes the answer, so a null result would throw.
        if (granted) {
            if (index == 5) {
                // The switch is turned on only once permission exists.
                fragment.bluetoothOff.setChecked(true);
            } else {
                // Swaps the permission entry for the extend setting, which needs notifications to
                // be useful.
                fragment.notificationCategory.removePreference(fragment.notification);
                fragment.notificationCategory.addPreference(fragment.extendMinutes);
            }
        } else {
            // A refusal points to the app's system settings page, with a message that matches
            // which permission was refused.
            fragment.showSettingsDialog(fragment.getString(R.string.permission_title), fragment.getString(
                    index == 5 ? R.string.permission_bluetooth_msg : R.string.permission_notification_msg));
        }
    }
}
