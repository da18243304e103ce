/*
 * Builds the settings screen from an XML preference resource and keeps its visible rows in step
 * with stored values, the OS level and granted permissions. onCreatePreferences looks up each
 * preference and adds or removes dependent rows: the fade-out slider, the device-admin uninstall
 * row, and either the notification row or the extend-interval slider. It also disables the Wi-Fi
 * switch on API 29+ and the Bluetooth switch on API 33+. The fragment listens to shared-preference
 * changes from onCreate to onDestroy, so toggles reach onSharedPreferenceChanged, which asks for
 * device-admin rights or the Bluetooth permission through launchers held in fields. onResume
 * re-checks the notification permission and the ad state.
 */
package com.lantavio.sleeptimer.activity;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.appodeal.ads.Appodeal;
import com.appodeal.consent.ConsentManager;
import com.appodeal.consent.ConsentUpdateRequestParameters;
import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.receiver.LocalDeviceAdminReceiver;

import callbacks.ActivityResultHandler;

import listeners.CancelListener;
import listeners.OpenSettingsListener;
import listeners.SettingsActionListener;

import java.util.Objects;

import consent.SettingsConsentListener;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The screen's preference store, assigned in onCreatePreferences and read there for the two
     * slider summaries.
     */
    public SharedPreferences sharedPreferences;

    public PreferenceCategory sleepTimerCategory;
    public SwitchPreferenceCompat playbackStop;
    public SeekBarPreference playbackFadeOutDuration;
    public SwitchPreferenceCompat screenOff;
    public Preference screenOffUninstall;
    public ComponentName adminComponent;
    public DevicePolicyManager devicePolicyManager;
    public SwitchPreferenceCompat bluetoothOff;
    public SwitchPreferenceCompat wifiOff;

    public PreferenceCategory notificationCategory;
    public Preference notification;
    public SeekBarPreference extendMinutes;

    public PreferenceCategory hapticFeedbackCategory;

    public Preference privacyPolicyLink;
    public Preference termsOfServiceLink;
    public Preference gdprConsentLink;

    /**
     * Builds an alert whose buttons are handled by OpenSettingsListener and CancelListener, and
     * does nothing once the fragment has no activity. The message colour is set only after show(),
     * because the dialog's content views, including android.R.id.message, are not created before
     * then.
     */
    public final void showSettingsDialog(String title, String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.open_settings), new OpenSettingsListener(this, activity));
        builder.setNegativeButton(getString(R.string.cancel), new CancelListener());
        AlertDialog dialog = builder.create();
        dialog.show();
        TextView messageText = dialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setTextColor(ContextCompat.getColor(activity, R.color.textColorSecondary));
        }
    }

    /**
     * Launchers are registered while the fragment is being constructed, because the Activity
     * Result API rejects registration once the fragment has been created. The device-admin result
     * goes to ActivityResultHandler.
     */
    public final ActivityResultLauncher adminRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 23));

    /**
     * The result of the permission request made in the bluetooth_off branch of
     * onSharedPreferenceChanged goes to SettingsActionListener.
     */
    public final ActivityResultLauncher bluetoothPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new SettingsActionListener(this, 5));

    public final ActivityResultLauncher notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new SettingsActionListener(this, 6));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs onCreatePreferences, so the preference screen already exists when
        // the listener is registered here.
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Must come first: findPreference returns null until the resource has been inflated.
        setPreferencesFromResource(R.xml.settings_pref, rootKey);

        sharedPreferences = getPreferenceScreen().getSharedPreferences();

        sleepTimerCategory = findPreference(getString(R.string.attr_category_sleeptimer));
        playbackStop = findPreference(getString(R.string.attr_playback_stop));
        playbackFadeOutDuration = findPreference(getString(R.string.attr_playback_fade_out_duration));
        screenOff = findPreference(getString(R.string.attr_screen_off));
        screenOffUninstall = findPreference(getString(R.string.attr_screen_off_uninstall));
        // adminComponent names LocalDeviceAdminReceiver. The screen-off switch mirrors whether
        // that component is an active admin.
        devicePolicyManager = (DevicePolicyManager) requireContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(requireContext(), LocalDeviceAdminReceiver.class);
        bluetoothOff = findPreference(getString(R.string.attr_bluetooth_off));
        wifiOff = findPreference(getString(R.string.attr_wifi_off));

        notificationCategory = findPreference(getString(R.string.attr_category_notification));
        notification = findPreference(getString(R.string.attr_notification));
        extendMinutes = findPreference(getString(R.string.attr_extend_minutes));

        hapticFeedbackCategory = findPreference(getString(R.string.attr_category_haptic_feedback));

        privacyPolicyLink = findPreference(getString(R.string.attr_privacypolicy_link));
        termsOfServiceLink = findPreference(getString(R.string.attr_termsofservice_link));
        gdprConsentLink = findPreference(getString(R.string.attr_gdprccpaconsent_link));

        // The fade-out slider is shown only while playback stop is on. Removing it detaches the
        // row but keeps its stored value, and onSharedPreferenceChanged repeats this toggle on
        // each change.
        if (playbackStop.isChecked()) {
            sleepTimerCategory.addPreference(playbackFadeOutDuration);
        } else {
            sleepTimerCategory.removePreference(playbackFadeOutDuration);
        }

        // Summary shows the stored seconds, with 20 as the default; a stored 45 gives "45 "
        // followed by the seconds label. setUpdatesContinuously makes the change listener fire
        // during dragging, not only when the thumb is released.
        playbackFadeOutDuration.setSummary(sharedPreferences.getInt(getString(R.string.attr_playback_fade_out_duration), 20) + " " + getString(R.string.pref_playback_fade_out_duration_seconds));
        playbackFadeOutDuration.setUpdatesContinuously(true);
        playbackFadeOutDuration.setOnPreferenceChangeListener(new SettingsActionListener(this, 0));

        // The switch is set from the live admin state rather than from its stored value, so rights
        // revoked in system settings uncheck it on the next visit. If setChecked changes the
        // value, onSharedPreferenceChanged runs, and its screen_off branch then finds a state that
        // matches this check, so it makes no further request.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            screenOff.setChecked(true);
            sleepTimerCategory.addPreference(screenOffUninstall);
        } else {
            screenOff.setChecked(false);
            sleepTimerCategory.removePreference(screenOffUninstall);
        }

        if (Build.VERSION.SDK_INT >= 29) {
            if (wifiOff != null) {
                wifiOff.setSummary(getString(R.string.pref_wifi_summary_na));
                // getIcon loads the icon from its resource; throws if the switch has neither.
                Objects.requireNonNull(wifiOff.getIcon()).setTintList(ContextCompat.getColorStateList(requireContext(), R.color.textColorSecondary));
                // A stored true is cleared before the switch is disabled, so a disabled row never
                // shows as on.
                if (wifiOff.isChecked()) {
                    wifiOff.setChecked(false);
                }
                // Disable the preference and notify its dependents
                wifiOff.setEnabled(false);
            }
        }

        // From API 31 Bluetooth needs BLUETOOTH_CONNECT. Unchecking fires onSharedPreferenceChanged
        // for bluetooth_off, which only acts when checked, so this does not loop.
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                if (bluetoothOff.isChecked()) {
                    bluetoothOff.setChecked(false);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= 33) {
            if (bluetoothOff != null) {
                // Same treatment as the Wi-Fi switch, from API 33.
                bluetoothOff.setSummary(getString(R.string.pref_bluetooth_summary_na));
                Objects.requireNonNull(bluetoothOff.getIcon()).setTintList(ContextCompat.getColorStateList(requireContext(), R.color.textColorSecondary));
                if (bluetoothOff.isChecked()) {
                    bluetoothOff.setChecked(false);
                }
                // Disable the preference and notify its dependents
                bluetoothOff.setEnabled(false);
            }
        }

        // On API 33+ the notification row replaces the extend-interval slider until
        // POST_NOTIFICATIONS is granted. Below 33 there is no runtime notification permission, so
        // only the slider is shown. onResume repeats this block.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationCategory.removePreference(notification);
                notificationCategory.addPreference(extendMinutes);
            } else {
                notificationCategory.addPreference(notification);
                notificationCategory.removePreference(extendMinutes);
            }
        } else {
            notificationCategory.removePreference(notification);
            notificationCategory.addPreference(extendMinutes);
        }

        if (Build.VERSION.SDK_INT >= 33) {
            if (notification != null) {
                // The click handler is attached only on API 33+, the only level at which this row
                // can be added to the category.
                Preference notificationPreference = findPreference("sleeptimer_notification");
                if (notificationPreference != null) {
                    notificationPreference.setOnPreferenceClickListener(new SettingsActionListener(this, 1));
                }
            }
        }

        // Summary shows the step in minutes, with 10 as the default; 15 gives "15 " followed by
        // the minutes label. NotificationControlReceiver reads the same key and default to size
        // each extend or shorten step.
        extendMinutes.setSummary(sharedPreferences.getInt(getString(R.string.attr_extend_minutes), 10) + " " + getString(R.string.pref_adjust_interval_minutes));
        extendMinutes.setUpdatesContinuously(true);
        extendMinutes.setOnPreferenceChangeListener(new SettingsActionListener(this, 2));

        if (privacyPolicyLink != null) {
            privacyPolicyLink.setOnPreferenceClickListener(new SettingsActionListener(this, 3));
        }

        if (termsOfServiceLink != null) {
            termsOfServiceLink.setOnPreferenceClickListener(new SettingsActionListener(this, 4));
        }

        // When ads are removed, the consent link is dropped. Otherwise the consent status is
        // requested asynchronously, and SettingsConsentListener receives the result along with
        // this fragment.
        if (MainActivity.adsRemoved) {
            hapticFeedbackCategory.removePreference(gdprConsentLink);
        } else {
            if (gdprConsentLink != null) {
                FragmentActivity activity = getActivity();
                // Since this is the last step, returning here skips only the consent request.
                if (activity == null) return;
                ConsentManager.requestConsentInfoUpdate(new ConsentUpdateRequestParameters(
                                activity,
                                "YOUR_APPODEAL_APP_KEY",
                                Boolean.FALSE,
                                "Appodeal",
                                Appodeal.getVersion()),
                        new SettingsConsentListener(this)
                );
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the change handlers, which call
        // requireContext, stop running once the fragment is gone.
        Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // MainActivity.adsRemoved is read again on every resume, so the consent link disappears
        // once the flag turns true.
        if (MainActivity.adsRemoved) {
            hapticFeedbackCategory.removePreference(gdprConsentLink);
        }

        // Repeats the check from onCreatePreferences, so a permission granted or revoked while the
        // screen was away swaps the two rows on return.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationCategory.removePreference(notification);
                notificationCategory.addPreference(extendMinutes);
            } else {
                notificationCategory.addPreference(notification);
                notificationCategory.removePreference(extendMinutes);
            }
        } else {
            notificationCategory.removePreference(notification);
            notificationCategory.addPreference(extendMinutes);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {

        // These literal keys must match the keys the XML gives the preferences; if they differ,
        // the branch never runs.
        if ("playback_stop".equals(key)) {
            if (playbackStop.isChecked()) {
                sleepTimerCategory.addPreference(playbackFadeOutDuration);
            } else {
                sleepTimerCategory.removePreference(playbackFadeOutDuration);
            }
        }

        // Unchecking revokes the admin rights and hides the uninstall row. Checking without an
        // active admin resets the switch to false at once and opens the system add-admin screen.
        // That setChecked(false) re-enters this method through the unchecked branch, which finds
        // no active admin to remove and hides the row again before the launch happens.
        if ("screen_off".equals(key)) {
            if (!screenOff.isChecked()) {
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    devicePolicyManager.removeActiveAdmin(adminComponent);
                }
                sleepTimerCategory.removePreference(screenOffUninstall);
            } else {
                // Reached when onCreatePreferences checks the switch for an already active admin;
                // setChecked(true) then changes nothing, and the uninstall row is shown.
                if (devicePolicyManager.isAdminActive(adminComponent)) {
                    screenOff.setChecked(true);
                    sleepTimerCategory.addPreference(screenOffUninstall);
                } else {
                    screenOff.setChecked(false);
                    sleepTimerCategory.removePreference(screenOffUninstall);
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, requireContext().getString(R.string.device_admin_description));
                    try {
                        adminRequestLauncher.launch(intent);
                    } catch (ActivityNotFoundException ignored) {}
                }
            }
        }

        if ("bluetooth_off".equals(key)) {
            // Only checking the switch on API 31+ without BLUETOOTH_CONNECT leads to an action:
            // the switch is unchecked and the permission is requested. The unchecking re-enters
            // this method with isChecked false, so no second request is made.
            boolean isBluetoothOffEnabled = bluetoothOff.isChecked();
            if (Build.VERSION.SDK_INT >= 31) {
                if (isBluetoothOffEnabled) {
                    if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        bluetoothOff.setChecked(false);
                        bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
                    }
                }
            }
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A transparent drawable together with a zero height removes the dividers between rows
        // entirely.
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(0);
    }
}
