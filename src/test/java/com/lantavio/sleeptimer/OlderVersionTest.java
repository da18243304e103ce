/*
 * Drives the older SleepService and SleepSettings through Robolectric and checks each effect on
 * the shadow system services. Service tests send intents through the command helper: null starts a
 * fresh controller, and the returned controller reaches the same running service again. The
 * shutdown test partly runs on another thread, so it waits for the service to stop before it reads
 * the final volume, broadcasts and keyguard. The settings test edits the shared prefs directly and
 * checks that the summaries follow.
 */
package com.lantavio.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lantavio.sleeptimer.activity.MainActivity;
import com.lantavio.sleeptimer.receiver.LocalDeviceAdminReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

public class OlderVersionTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    /**
     * Fixes the service class, so each call names only the controller (null for a new service) and
     * the intent.
     */
    private ServiceController<SleepService> command(ServiceController<SleepService> service, Intent intent) {
        return command(SleepService.class, service, intent);
    }

    private Notification notification() {
        // Reads what the service posted under id 9111 from the shadow NotificationManager; it
        // gives null once that notification is cancelled, which the cancel step relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9111);
    }

    private int nextAlarmSleepTime() {
        // Unwraps the PendingIntent of the next scheduled alarm to the intent saved in it; -1
        // means the alarm carries no sleepTime extra.
        return shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
                .getSavedIntent().getIntExtra("sleepTime", -1);
    }

    @Test
    public void alarmStepsShowTheMinutesAndCancelAndExtendWork() {
        // Starting with sleepTime 3 shows 3 minutes and schedules the next alarm with 2, one
        // minute less than the text.
        ServiceController<SleepService> service = command(null, new Intent(app, SleepService.class).putExtra("sleepTime", 3));
        assertEquals("Sleep in 3 min", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, nextAlarmSleepTime());

        // Extending from 3 gives sleepIn 8, so the alarm is rescheduled with 7 and the
        // notification text is rebuilt with 8.
        command(service, new Intent(app, SleepService.class).setAction("extend"));
        assertEquals(8, prefs.getInt("sleepIn", 0));
        assertEquals(7, nextAlarmSleepTime());
        assertEquals("Sleep in 8 min", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cancel must clear three things: sleepIn back to 0, the notification removed, and the
        // service stopped by itself.
        command(service, new Intent(app, SleepService.class).setAction("cancel"));
        assertEquals(0, prefs.getInt("sleepIn", -1));
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Waits up to 10 s for the shutdown steps to stop the service. */
    private Intent stoppedService() throws InterruptedException {
        Intent stopped;
        // Polls every 100 ms for at most 100 rounds; if the service never stops it returns null,
        // and the caller's getComponent then fails the test.
        for (int i = 0; (stopped = shadowOf(app).getNextStoppedService()) == null && i < 100; i++) Thread.sleep(100);
        return stopped;
    }

    @Test
    public void shutDownRunsEachStepByItsOwnPreference() throws Exception {
        // With every step preference still off, the starting volume of 2 must come through
        // untouched and no broadcast may be sent.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        command(null, new Intent(app, SleepService.class).putExtra("sleepTime", 0));
        assertEquals(SleepService.class.getName(), stoppedService().getComponent().getClassName());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // commit writes synchronously, so the service started next already sees all three steps
        // switched on.
        prefs.edit().putBoolean("muteMusic", true).putBoolean("pauseBroadcast", true).putBoolean("screenLock", true).commit();
        // Screen locking only happens with this admin active, so it is made active before the
        // second run.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, LocalDeviceAdminReceiver.class));
        command(null, new Intent(app, SleepService.class).putExtra("sleepTime", 0));
        // The volume goes down a step a second, while the main thread goes on.
        assertNotEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The final volume is read only after the stop, because the fade is still running on its
        // own thread until then.
        assertEquals(SleepService.class.getName(), stoppedService().getComponent().getClassName());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The pause step is the first broadcast sent, a media button intent.
        assertEquals(Intent.ACTION_MEDIA_BUTTON, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void olderSettingsKeepSummariesAndTheFullVersionOptionsOff() {
        // setup runs the activity through create, start and resume; idle lets pending work finish
        // before the fragment is looked up.
        ActivityController<SleepSettings> controller = Robolectric.buildActivity(SleepSettings.class).setup();
        SleepSettings settings = controller.get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // With nothing stored, maxTime shows its default summary of 100 minutes.
        assertEquals("100 min", fragment.findPreference("maxTime").getSummary().toString());
        // Only the stored value changes here, so the summary must be updated by a listener on the
        // preferences, not by the preference screen.
        prefs.edit().putString("extensionLength", "15").commit();
        assertEquals("15 min", fragment.findPreference("extensionLength").getSummary().toString());
        // The full-version options stay disabled in this version of the settings screen.
        assertFalse(fragment.findPreference("turnOffWifi").isEnabled());
        assertFalse(fragment.findPreference("turnOffBluetooth").isEnabled());

        // Left and resumed, the summaries still follow the values.
        controller.pause().stop().restart().start().resume();
        // These writes come after the restart, so they only reach the summaries if the listener is
        // registered again on resume.
        prefs.edit().putString("maxTime", "90").putString("extensionLength", "20").commit();
        assertEquals("90 min", fragment.findPreference("maxTime").getSummary().toString());
        assertEquals("20 min", fragment.findPreference("extensionLength").getSummary().toString());

        // The home button must start MainActivity rather than only finishing this screen.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Restored after the process was killed, when the static preferences are gone.
        Bundle state = new Bundle();
        // The saved state is taken before the static field is cleared, which copies a process
        // restore where the activity comes back but statics are gone.
        controller.saveInstanceState(state);
        ReflectionHelpers.setStaticField(SleepSettings.class, "sharedPrefs", null);
        // The new activity rebuilds its preferences; its maxTime summary shows 90, the value
        // stored earlier.
        settings = Robolectric.buildActivity(SleepSettings.class).setup(state).get();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("90 min", fragment.findPreference("maxTime").getSummary().toString());
    }
}
