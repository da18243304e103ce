/*
 * Runs as a posted task after the dial settles. It compares the minutes captured when it was
 * posted with the activity's current dial value, and only on a match copies them into the activity
 * and writes them to the shared preferences.
 */
package tasks;

import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.activity.MainActivity;

/**
 * Applies the dial's value once it has rested (6 is its index under the machine-made name): the
 * main screen takes it and it is saved for the next start. A value the dial no longer shows
 * (activity.selectedMinutes) is not applied.
 */
public final class MinutesRunnable implements Runnable {
    public final MainActivity activity;
    public final int minutes;

    public MinutesRunnable(MainActivity activity, int minutes, int index) {
        this.activity = activity;
        this.minutes = minutes;
    }

    @Override
    public void run() {
        // Values are compared exactly. When the dial has moved on to another value, this run does
        // nothing, and the task holding the current value applies it instead.
        if (minutes != activity.selectedMinutes) {
            return;
        }
        activity.minutes = minutes;
        activity.preferences.sharedPreferences.edit()
                .putInt(activity.getString(R.string.attr_minutes), minutes).apply();
    }
}
