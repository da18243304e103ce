/*
 * Holds one lazily created application-wide event Bus and, on Android 8.0 and later, creates a
 * silent, low-importance notification channel when the process starts.
 */
package com.lantavio.sleeptimer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import eventbus.Bus;

public class SleepTimerApplication extends Application {
    /**
     * Stays null until the first getInstance call, so reading the field directly can give null.
     */
    public static Bus instance;

    /**
     * This function is used to get application scope bus instance.
     * @return {@link Bus} application scope bus instance
     */
    public static synchronized Bus getInstance() {
        // The method is synchronized, so concurrent first calls still create just one Bus.
        if (instance == null) {
            instance = new Bus(2);
        }
        return instance;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(getString(R.string.notification_channel_running_id),
                                getString(R.string.notification_channel_running_name), NotificationManager.IMPORTANCE_LOW);

                // Sound, vibration and the launcher badge are all turned off for this channel.
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
