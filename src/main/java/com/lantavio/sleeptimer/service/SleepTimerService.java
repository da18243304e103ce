/*
 * Runs the sleep timer as a foreground service. onStartCommand brings the service to the
 * foreground on its first start, creates the wake lock and handler, and then handles the intent's
 * action. Start, extend and shorten either launch a CountdownThread, when the stored remaining
 * minutes are zero, or schedule a TickRunnable one minute ahead; stop cancels both. Remaining
 * minutes are read from PreferenceStore at each decision rather than held in a field. The static
 * running flag separates a first start from later commands and is cleared in onDestroy, which also
 * resets the stored minutes to -1 and the end time to 0.
 */
package com.lantavio.sleeptimer.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.lantavio.sleeptimer.PreferenceStore;
import com.lantavio.sleeptimer.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import tasks.TickRunnable;

import timer.TimerUtils;

import timer.CountdownThread;
import timer.Notifier;

public class SleepTimerService extends Service {
    /**
     * Created in onStartCommand on the first start; scheduleTick does nothing while it is null.
     */
    public Handler handler;
    public final TickRunnable tickRunnable = new TickRunnable(this, 12);

    /**
     * Partial wake lock, created once on first start and acquired with a timeout in scheduleTick.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Current countdown, kept so stop, extend, shorten and onDestroy can set its stopRequested
     * flag.
     */
    public CountdownThread countdownThread;
    public PreferenceStore prefs;
    public Notifier notifier;

    /**
     * Static, so it outlives a single service instance within the process; set on the first
     * onStartCommand and reset in onDestroy.
     */
    public static boolean running = false;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each call builds a fresh thread with its own PreferenceStore and AudioManager. Stopping is
     * cooperative through stopRequested, so an older thread is only flagged, never joined.
     */
    public final void startCountdown() {
        CountdownThread thread = new CountdownThread();
        thread.stopRequested = false;
        thread.service = this;
        thread.prefs = new PreferenceStore(getApplicationContext());
        thread.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        this.countdownThread = thread;
        thread.start();
    }


    /**
     * postAtTime runs on the uptime clock, which pauses in deep sleep. The partial wake lock, with
     * a 120000 ms timeout, keeps the CPU running until the tick at now + 60000 ms.
     */
    public final void scheduleTick() {
        getRemainingMinutes();
        if (handler != null) {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire(2 * 60 * 1000L);
            }
            if (handler != null) {
                // Removing the tick first leaves at most one tick pending when this is called
                // again before the previous one ran.
                handler.removeCallbacks(tickRunnable);
            }
            // Next tick one minute from now
            long atTime = SystemClock.uptimeMillis() + 60000L;
            handler.postAtTime(tickRunnable, atTime);
        }
    }


    /**
     * Returns -1 when nothing is stored; buildNotification shows -1 as the canceling text.
     */
    public final Integer getRemainingMinutes() {
        PreferenceStore store = getPrefs();
        String key = store.context.getString(R.string.attr_remaining_minutes);
        return store.sharedPreferences.getInt(key, -1);
    }

    @Override
    public final void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Clears the stored timer so a later start does not pick up old values.
        PreferenceStore prefs = getPrefs();
        prefs.sharedPreferences.edit().putInt(prefs.context.getString(R.string.attr_remaining_minutes), -1).apply();
        prefs.setEndTime(0L);
        TimerUtils.updateRemainingTime(this, -1);

        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }

        if (countdownThread != null) {
            countdownThread.stopRequested = true;
            countdownThread = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopForeground(
                true
        );
        stopSelf();
        // Cleared so the next onStartCommand goes through the full foreground start again.
        running = false;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        // Only a command to a service that is already running uses the intent's action. A first
        // start, or a sticky restart with a null intent, takes the else branch.
        if (intent != null && running) {
            action = intent.getAction();
            Notification notification = buildNotification(getRemainingMinutes());
            // From API 29 the existing notification is updated through the notifier. Below that,
            // startForeground with the same id replaces it.
            if (Build.VERSION.SDK_INT >= 29) {
                getNotifier().update(notification);
            } else {
                startForeground(23155, notification);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 29) {
                if (Build.VERSION.SDK_INT >= 31) {
                    // From API 31 startForeground can throw when foreground starts are not
                    // allowed. The failure goes to Crashlytics and the service stops itself.
                    try {
                        if (Build.VERSION.SDK_INT >= 34) {
                            startForeground(23155, buildNotification(getRemainingMinutes()), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                        } else {
                            startForeground(23155, buildNotification(getRemainingMinutes()), 0);
                        }
                    } catch (
                            ForegroundServiceStartNotAllowedException exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                        stopSelf();
                    } catch (Exception exception) {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                        stopSelf();
                    }
                } else {
                    startForeground(23155, buildNotification(getRemainingMinutes()), 0);
                }
            } else {
                startForeground(23155, buildNotification(getRemainingMinutes()));
            }
            if (wakeLock == null) {
                wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppName:SleepTimer");
            }
            handler = new Handler();
            running = true;
            // Every first start, including a restart, is handled as a start request.
            action = "com.lantavio.sleeptimer.service.ACTION_START";
        }
        if (action != null) {
            switch (action) {
                case "com.lantavio.sleeptimer.service.ACTION_START":
                    // Zero minutes hands over to the countdown thread; any other value, including
                    // -1, schedules a minute tick.
                    if (getRemainingMinutes() == 0) {
                        startCountdown();
                        break;
                    } else {
                        scheduleTick();
                        break;
                    }
                case "com.lantavio.sleeptimer.service.ACTION_EXTEND":
                case "com.lantavio.sleeptimer.service.ACTION_SHORTEN":
                    // Both the pending tick and the countdown are cancelled before deciding again
                    // from the updated stored minutes.
                    if (handler != null) {
                        handler.removeCallbacks(tickRunnable);
                    }

                    if (countdownThread != null) {
                        countdownThread.stopRequested = true;
                        countdownThread = null;
                    }
                    if (getRemainingMinutes() == 0) {
                        startCountdown();
                        break;
                    } else {
                        scheduleTick();
                        break;
                    }
                case "com.lantavio.sleeptimer.service.ACTION_STOP":
                    if (handler != null) {
                        handler.removeCallbacks(tickRunnable);
                    }
                    if (countdownThread != null) {
                        countdownThread.stopRequested = true;
                        countdownThread = null;
                    }
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }

                    // The stored values are reset later, in onDestroy.
                    stopForeground(true);
                    stopSelf();
                    break;
            }
        }
        // After the process is killed the system recreates the service with a null intent.
        return START_STICKY;
    }


    /**
     * 0 gives the going-to-sleep text, any negative value gives the canceling text with false, and
     * a positive value such as 25 gives minutesText(25).
     */
    public final Notification buildNotification(int minutes) {
        if (minutes == 0) {
            return getNotifier().createNotification(getNotifier().context.getResources().getString(R.string.notify_going_to_sleep), true);
        } else if (minutes <= -1) {
            return getNotifier().createNotification(getNotifier().context.getResources().getString(R.string.notify_canceling), false);
        } else {
            return getNotifier().createNotification(getNotifier().minutesText(minutes), true);
        }
    }

    /**
     * Created lazily on first use; getPrefs works the same way.
     */
    public final Notifier getNotifier() {
        if (notifier == null) {
            notifier = new Notifier(this);
        }
        return notifier;
    }

    public final PreferenceStore getPrefs() {
        if (prefs == null) {
            prefs = new PreferenceStore(this);
        }
        return prefs;
    }
}
