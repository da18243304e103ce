/*
 * Handles the clicks of the About close button, the intro's accept button and the main start/stop
 * button, chosen by the index given at construction.
 */
package listeners;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lantavio.sleeptimer.PreferenceStore;
import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.activity.MainActivity;

import timer.TimerUtils;

/**
 * Click listener of three buttons: 11 About's close button, 12 the intro's accept button, 13 the
 * main screen's start/stop button.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int index;

    public ButtonClickListener(Activity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            case 12:
                // PreferenceStore writes the default preferences, where the intro's acceptance is
                // read back.
                PreferenceStore store = new PreferenceStore(activity);
                store.sharedPreferences.edit().putBoolean(activity.getString(R.string.attr_tos), true).apply();
                // RESULT_OK tells the main screen's intro callback to set the screen up; when the
                // intro closes any other way, the main screen finishes.
                activity.setResult(Activity.RESULT_OK);
                // falls through: the intro closes like About
            case 11:
                activity.finish();
                // The fade must be set right after finish() to replace the default exit animation.
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case 13:
                // Index 13 is only ever built with a MainActivity, otherwise this cast throws.
                MainActivity main = (MainActivity) activity;
                // The locked dial is the shown running state.
                if (main.timeSetter.disabled) {
                    // Stopping comes first, then the button animates back to its idle state.
                    TimerUtils.stopTimer(main);
                    main.animateFab(true);
                } else if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(main,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // onRequestPermissionsResult starts the timer whatever the answer.
                    ActivityCompat.requestPermissions(main, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 123);
                } else {
                    main.startTimer();
                }
                break;
        }
    }
}
