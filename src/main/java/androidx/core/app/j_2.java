package androidx.core.app;

import android.app.Notification;
import android.app.Service;

/**
 * Foreground start helper under a machine-made name (API 29+), with the timer's notification id.
 */
public class j_2 {

    public static void g(Service service, Notification notification, int foregroundServiceType) {
        service.startForeground(23155, notification, foregroundServiceType);
    }
}
