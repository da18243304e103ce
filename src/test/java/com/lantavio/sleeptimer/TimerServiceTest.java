/*
 * Tests the current timer service from the main screen's button through to the end of the
 * countdown. startTimer grants the notification permission, sets the minutes on MainActivity,
 * clicks the button, and runs the service that the click started. Minutes pass by advancing the
 * main looper's clock. The final steps run on the service's countdownThread, which finishCountdown
 * joins before the results are checked. Notification actions are pressed by handing their saved
 * intents straight to NotificationControlReceiver. The service controller is then run again so the
 * notification text catches up.
 */
package com.lantavio.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import com.lantavio.sleeptimer.activity.MainActivity;
import com.lantavio.sleeptimer.receiver.LocalDeviceAdminReceiver;
import com.lantavio.sleeptimer.receiver.NotificationControlReceiver;
import com.lantavio.sleeptimer.service.SleepTimerService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;

import java.time.Duration;

import timer.CountdownThread;

public class TimerServiceTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);

    private String notificationText() {
        // Reads the notification posted under id 23155; this fails with a NullPointerException if
        // that notification is gone.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(23155);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Starts the timer with the main screen's button and runs the service it starts. */
    private ServiceController<SleepTimerService> startTimer(MainActivity main, int minutes) {
        // The permission is granted before the press, so every test takes the path where
        // notifications are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The minutes are written straight to the field, which skips the time setter's own input.
        main.minutes = minutes;
        main.findViewById(R.id.fab).performClick();
        return runStartedService(null);
    }

    private static void finishCountdown(SleepTimerService service) throws InterruptedException {
        // The join waits at most 5 s. A thread that is still running then fails the assertions
        // that follow instead of hanging the test.
        service.countdownThread.join(5000);
    }

    @Test
    public void eachMinuteLowersTheTimeUntilTheCountdownStopsTheService() throws Exception {
        MainActivity main = startMain().get();
        ServiceController<SleepTimerService> service = startTimer(main, 2);
        assertEquals("Sleep in 2 min", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Moving the looper's clock on by a minute drops the remaining time from 2 to 1. The
        // change shows in the stored value, the notification and the main screen's label.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, prefs.getInt(string(R.string.attr_remaining_minutes), -1));
        assertEquals("Sleep in 1 min", notificationText());
        assertEquals("1 min", main.timeSetter.minutesLabel.getText().toString());

        shadowOf(main.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // At zero the text switches to the going-to-sleep message, and the countdown thread then
        // stops the service.
        assertEquals(string(R.string.notify_going_to_sleep), notificationText());
        finishCountdown(service.get());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void countdownRunsOnlyTheStepsThatAreSwitchedOn() throws Exception {
        MainActivity main = startMain().get();
        // The volume and an active admin are set up first, so the switched-off steps could visibly
        // change them if they ran.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, LocalDeviceAdminReceiver.class));
        prefs.edit().putBoolean(string(R.string.attr_playback_stop), false).putBoolean(string(R.string.attr_screen_off), false).apply();
        // With 0 minutes the countdown starts at once, so nothing waits on the looper's clock.
        ServiceController<SleepTimerService> service = startTimer(main, 0);
        finishCountdown(service.get());
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        assertFalse(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The first service is destroyed before the same main screen starts a second one.
        service.destroy();

        prefs.edit().putBoolean(string(R.string.attr_playback_stop), true).putBoolean(string(R.string.attr_screen_off), true)
                .putBoolean(string(R.string.attr_wifi_off), true).putBoolean(string(R.string.attr_bluetooth_off), true).apply();
        service = startTimer(main, 0);
        finishCountdown(service.get());
        // With playback stop on, audio focus is requested, and the volume is set back to 10 after
        // the fade.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        // Android 15 lets no app turn Wi-Fi or Bluetooth off.
        assertTrue(app.getSystemService(WifiManager.class).isWifiEnabled());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopDuringTheFadePutsTheVolumeBackAndSkipsTheRest() {
        prefs.edit().putBoolean(string(R.string.attr_screen_off), true).apply();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, LocalDeviceAdminReceiver.class));
        // The thread is wired up by hand and run() is called on the test thread, not start(). The
        // whole countdown therefore finishes before the assertions.
        CountdownThread countdown = new CountdownThread();
        ServiceController<SleepTimerService> service = Robolectric.buildService(SleepTimerService.class).create();
        countdown.service = service.get();
        countdown.prefs = new PreferenceStore(app);
        // The stop arrives right after the first fade step.
        countdown.audioManager = new AudioManager(app) {
            @Override
            public void setStreamVolume(int streamType, int index, int flags) {
                super.setStreamVolume(streamType, index, flags);
                countdown.stopRequested = true;
            }
        };
        countdown.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // The setStreamVolume call just above already set stopRequested, so it is cleared here
        // before the run.
        countdown.stopRequested = false;
        countdown.run();
        // After the stop the volume is back at 10; no audio focus is requested, the screen stays
        // unlocked, and the service does not stop itself.
        assertEquals(10, countdown.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(shadowOf(countdown.audioManager).getLastAudioFocusRequest());
        assertFalse(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertFalse(shadowOf(countdown.service).isStoppedBySelf());

        // Destroyed during the countdown, the service stops its thread too.
        countdown.stopRequested = false;
        // This countdown is handed to the service as its thread, so destroy must reach it and set
        // stopRequested.
        service.get().countdownThread = countdown;
        service.destroy();
        assertTrue(countdown.stopRequested);
    }

    /** The system hands a notification action's broadcast to its receiver. */
    private void press(Notification.Action action) {
        // The saved intent is delivered straight to a new receiver, so no broadcast has to be
        // dispatched.
        new NotificationControlReceiver().onReceive(app, shadowOf(action.actionIntent).getSavedIntent());
    }

    @Test
    public void notificationControlsExtendShortenAndStop() throws Exception {
        MainActivity main = startMain().get();
        ServiceController<SleepTimerService> service = startTimer(main, 5);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Tapping the notification itself opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The end time is read before the extension, so the shift can be checked exactly.
        long endTime = prefs.getLong(string(R.string.attr_end_time), 0);

        // The first action adds 10 minutes: 5 becomes 15, and the end time moves by 600000 ms. The
        // notification only shows this after the service runs the new command.
        press(notification.actions[0]);
        assertEquals(15, prefs.getInt(string(R.string.attr_remaining_minutes), -1));
        assertEquals(endTime + 600000L, prefs.getLong(string(R.string.attr_end_time), 0));
        assertEquals("15 min", main.timeSetter.minutesLabel.getText().toString());
        runStartedService(service);
        assertEquals("Sleep in 15 min", notificationText());

        // With a 20-minute step, shortening 15 minutes ends at 0. The next command then starts the
        // countdown thread at once.
        prefs.edit().putInt(string(R.string.attr_extend_minutes), 20).apply();
        press(notification.actions[1]);
        assertEquals(0, prefs.getInt(string(R.string.attr_remaining_minutes), -1));
        runStartedService(service);
        assertNotNull(service.get().countdownThread);
        finishCountdown(service.get());

        // The third action asks the service to stop with a start-service intent carrying
        // ACTION_STOP.
        press(notification.actions[2]);
        assertEquals("com.lantavio.sleeptimer.service.ACTION_STOP",
                shadowOf(app).peekNextStartedService().getAction());
    }
}
