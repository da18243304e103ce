package com.mbridge.msdk.out;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Notification channel helpers under a machine-made name; SleepTimerApplication builds the quiet
 * channel of the running timer with them (API 26+).
 */
public class a_2 {

    /** Kept for the call in SleepTimerApplication; the channel needs no preparation. */
    public static void m() {
    }

    public static NotificationChannel e(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void n(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void A(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void D(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
