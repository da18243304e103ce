/*
 * createNotification builds the notification and update posts it under one fixed id, so each new
 * post replaces the previous one instead of stacking. minutesText supplies the body text for a
 * number of minutes.
 */
package timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.activity.MainActivity;
import com.lantavio.sleeptimer.receiver.NotificationControlReceiver;

/**
 * Builds and posts the running timer's notification (id 23155) on the running channel.
 */
public class Notifier {
    public final Context context;

    public Notifier(Context context) {
        this.context = context;
    }

    /**
     * The ongoing notification with the text; a tap opens the main screen. With controls it
     * offers extend, shorten and stop, each a broadcast to NotificationControlReceiver.
     */
    public final Notification createNotification(String text, boolean withControls) {
        // An explicit intent for the main screen. FLAG_IMMUTABLE is needed because pending intents
        // must declare mutability from API 31.
        Intent open = new Intent(context, MainActivity.class);
        // Ongoing stops the user from swiping the notification away, and setOnlyAlertOnce lets the
        // repeated updates replace it without sounding or vibrating each time.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.notification_channel_running_id))
                .setSmallIcon(R.drawable.note_icon_small)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        if (withControls) {
            // Action icons are 0, so the three buttons show as text only.
            builder.addAction(0, context.getString(R.string.extend), control("com.lantavio.sleeptimer.receiver.ACTION_EXTEND"))
                    .addAction(0, context.getString(R.string.shorten), control("com.lantavio.sleeptimer.receiver.ACTION_SHORTEN"))
                    .addAction(0, context.getString(R.string.stop), control("com.lantavio.sleeptimer.receiver.ACTION_STOP"));
        }
        return builder.build();
    }

    /**
     * All three actions use request code 0 and the same receiver class. Their differing actions
     * make the intents unequal, so each gets its own pending intent rather than overwriting
     * another.
     */
    public final PendingIntent control(String action) {
        Intent intent = new Intent(context, NotificationControlReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The number fills the format argument of R.string.notify_minutes.
     */
    public final String minutesText(int minutes) {
        return context.getString(R.string.notify_minutes, minutes);
    }

    /**
     * Callers pass a complete notification each time, because posting under the same id replaces
     * the whole previous one.
     */
    public final void update(Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(23155, notification);
    }
}
