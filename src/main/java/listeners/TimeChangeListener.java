/*
 * Receives the intro screen's result for the main screen and either finishes its setup or closes
 * it; it is also registered as the dial's listener.
 */
package listeners;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.lantavio.sleeptimer.activity.MainActivity;
import com.lantavio.sleeptimer.view.OnTimeChangedListener;

/**
 * The main screen's dial listener, and the answer of the intro screen: accepted terms set the
 * main screen up, otherwise it closes.
 */
public final class TimeChangeListener implements OnTimeChangedListener, ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public TimeChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Only the intro's accept button sets RESULT_OK, so back or any other exit closes the app.
        if (result.getResultCode() == Activity.RESULT_OK) {
            activity.setUp();
        } else {
            activity.finish();
        }
    }
}
