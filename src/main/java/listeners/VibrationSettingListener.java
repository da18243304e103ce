/*
 * Watches the default preferences for the dial and switches its vibrator on or off as soon as the
 * vibration setting changes.
 */
package listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;

import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.view.TimeSetterView;

/**
 * The dial's listener on the default preferences (1 is its index under the machine-made name): a
 * change of the vibration setting takes effect at once.
 */
public final class VibrationSettingListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final TimeSetterView view;

    public VibrationSettingListener(TimeSetterView view, int index) {
        this.view = view;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        Context context = view.getContext();
        // Changes to every other key are ignored; the key name comes from a string resource.
        if (context.getString(R.string.attr_timesetter_vibration).equals(key)) {
            // A missing value counts as on, the same default as a fresh install.
            if (preferences.getBoolean(key, true)) {
                view.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // A device with no vibrator keeps the service but gets hasVibrator false, so
                // vibration stays off.
                view.hasVibrator = view.vibrator.hasVibrator();
            } else {
                // Both fields are cleared together, so the view never holds a vibrator while
                // hasVibrator is false.
                view.vibrator = null;
                view.hasVibrator = false;
            }
        }
    }
}
