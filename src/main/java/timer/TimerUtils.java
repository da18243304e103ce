/*
 * Static helpers with no state of their own. Each call builds a fresh PreferenceStore over the
 * given context, so reads and writes go straight to the shared preferences. Service commands go
 * out as start intents that carry only an action. A change of remaining time is both saved and
 * posted as a SleepTimerStateEvent, so listeners and later reads see the same number.
 */
package timer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lantavio.sleeptimer.PreferenceStore;
import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.SleepTimerApplication;
import com.lantavio.sleeptimer.service.SleepTimerService;

import events.SleepTimerStateEvent;

/**
 * The timer's shared steps: the stored state, the commands to the service and the state
 * announcements on the application bus.
 */
public final class TimerUtils {

    /**
     * A new store per call; nothing is cached between calls.
     */
    public static PreferenceStore getPreferenceStore(Context context) {
        return new PreferenceStore(context);
    }

    /**
     * Starts SleepTimerService with the action; from API 26 as a foreground service.
     */
    public static void sendServiceAction(Context context, String action) {
        Intent intent = new Intent(context, SleepTimerService.class).setAction(action);
        // From Android O a background app must use startForegroundService, and the started service
        // is then expected to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stores the remaining minutes and announces them; -1 means no timer.
     */
    public static void updateRemainingTime(Context context, int minutes) {
        PreferenceStore store = getPreferenceStore(context);
        // apply() writes to disk asynchronously but updates the in-memory value at once, so the
        // event posted next and any later read agree on the minutes.
        store.sharedPreferences.edit()
                .putInt(store.context.getString(R.string.attr_remaining_minutes), minutes).apply();
        SleepTimerApplication.getInstance().post(new SleepTimerStateEvent(minutes));
    }

    /**
     * Stopping is sent to the service as its ACTION_STOP command rather than through stopService,
     * so the service runs its own shutdown.
     */
    public static void stopTimer(Context context) {
        sendServiceAction(context, "com.lantavio.sleeptimer.service.ACTION_STOP");
    }
}
