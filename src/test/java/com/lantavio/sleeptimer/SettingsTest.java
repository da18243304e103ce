/*
 * Tests the current settings screen after opening it the same way a user does, from the main
 * screen's menu. open builds a real MainActivity, selects the menu entry, and builds
 * SettingsActivity from the intent that MainActivity started. It then returns that activity's
 * SettingsFragment. Each test toggles preferences, clicks entries or feeds back permission,
 * device-admin and consent answers. It then checks which entries findPreference still finds, their
 * summaries and checked states, and the intents or dialogs that follow.
 */
package com.lantavio.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.appodeal.consent.ConsentManager;
import com.lantavio.sleeptimer.activity.MainActivity;
import com.lantavio.sleeptimer.activity.SettingsActivity;
import com.lantavio.sleeptimer.activity.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {
    /**
     * Set by each open call, so the tests can read the activities and permission requests the
     * settings screen started.
     */
    private SettingsActivity activity;

    /** Opens the settings screen from the main screen's menu. */
    private SettingsFragment open() {
        MainActivity main = startMain().get();
        // The SettingsActivity is built from the intent that the menu really started, so a wrong
        // target in the menu fails every test.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_new));
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private boolean shown(SettingsFragment settings, int key) {
        // findPreference also finds invisible preferences, so an entry counts as hidden here only
        // when it has been removed from the screen.
        return settings.findPreference(string(key)) != null;
    }

    @Test
    public void settingsOpenFromTheMenuWithCurrentSummariesAndAndroid15Limits() {
        SettingsFragment settings = open();
        // With nothing stored, the summaries show the defaults of 20 seconds and 10 minutes.
        assertEquals("20 seconds", settings.playbackFadeOutDuration.getSummary().toString());
        assertEquals("10 minutes", settings.extendMinutes.getSummary().toString());
        // callChangeListener only runs the listener without storing 30, so the new summary proves
        // the listener writes it.
        settings.playbackFadeOutDuration.callChangeListener(30);
        assertEquals("30 seconds", settings.playbackFadeOutDuration.getSummary().toString());

        // Each switch must be both disabled and unchecked, and the Wi-Fi one must say why in its
        // summary.
        assertFalse(settings.wifiOff.isEnabled() || settings.wifiOff.isChecked());
        assertFalse(settings.bluetoothOff.isEnabled() || settings.bluetoothOff.isChecked());
        assertEquals(string(R.string.pref_wifi_summary_na), settings.wifiOff.getSummary().toString());

        // Each link must start a view of its own URL string, compared here as a parsed Uri.
        settings.privacyPolicyLink.performClick();
        assertEquals(Uri.parse(string(R.string.privacy_policy_url)), shadowOf(activity).getNextStartedActivity().getData());
        settings.termsOfServiceLink.performClick();
        assertEquals(Uri.parse(string(R.string.terms_of_service_url)), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void playbackStopShowsOrHidesTheFadeOutSlider() {
        SettingsFragment settings = open();
        assertTrue(shown(settings, R.string.attr_playback_fade_out_duration));
        // Unchecking removes the fade-out slider and checking adds it back; the test checks both
        // ways, not just one.
        settings.playbackStop.setChecked(false);
        assertFalse(shown(settings, R.string.attr_playback_fade_out_duration));
        settings.playbackStop.setChecked(true);
        assertTrue(shown(settings, R.string.attr_playback_fade_out_duration));
    }

    @Test
    public void screenOffAsksForDeviceAdminAndUncheckingRevokesIt() {
        SettingsFragment settings = open();
        assertFalse(shown(settings, R.string.attr_screen_off_uninstall));
        // Checking only starts the device-admin request; the switch stays off until the result
        // comes back.
        settings.screenOff.setChecked(true);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertFalse(settings.screenOff.isChecked());

        // The admin is made active before the result is delivered, as the system would do when the
        // user accepts.
        shadowOf(settings.devicePolicyManager).setActiveAdmin(settings.adminComponent);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(settings.screenOff.isChecked());
        assertTrue(shown(settings, R.string.attr_screen_off_uninstall));

        // Unchecking removes the admin again, and with it the uninstall entry that only shows
        // while the admin is active.
        settings.screenOff.setChecked(false);
        assertFalse(settings.devicePolicyManager.isAdminActive(settings.adminComponent));
        assertFalse(shown(settings, R.string.attr_screen_off_uninstall));
    }

    @Test
    public void notificationEntryAsksAndARefusalOffersTheSystemSettings() {
        SettingsFragment settings = open();
        // Before the permission is granted, the entry that asks for it is shown and the extension
        // length is hidden.
        assertTrue(shown(settings, R.string.attr_notification));
        assertFalse(shown(settings, R.string.attr_extend_minutes));
        settings.notification.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // A refusal leads to a dialog, and its positive button opens this app's own details page
        // in the system settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent system = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
        assertEquals("package:com.lantavio.sleeptimer", system.getDataString());

        // Once the permission is granted, a second click swaps the two entries: the extension
        // length appears and the request entry goes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        settings.notification.performClick();
        idle();
        assertTrue(shown(settings, R.string.attr_extend_minutes));
        assertFalse(shown(settings, R.string.attr_notification));
    }

    @Test
    public void consentEntryFollowsTheAnswerAndHidesOnceAdsAreRemoved() {
        // The consent stub answers with consentRequired false by default, so the link starts
        // hidden.
        assertFalse(shown(open(), R.string.attr_gdprccpaconsent_link));

        // This sets a static field on the stub, so every later open in this test sees consent as
        // required.
        ConsentManager.consentRequired = true;
        SettingsFragment settings = open();
        settings.gdprConsentLink.performClick();
        assertSame(activity, ConsentManager.consentFormActivity);

        // Removing ads hides the link even though consent is still required.
        MainActivity.adsRemoved = true;
        assertFalse(shown(open(), R.string.attr_gdprccpaconsent_link));
    }
}
