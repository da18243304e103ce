/*
 * Resets the start/stop button's scale when its press animation is cancelled, so the button never
 * stays shrunk.
 */
package listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.lantavio.sleeptimer.activity.MainActivity;

/**
 * Listener of the start/stop button's press animation (5 is its index under the machine-made
 * name): a cancelled press, whose end action never runs, still ends at normal size.
 */
public final class FabAnimationListener extends AnimatorListenerAdapter {
    public final MainActivity activity;

    public FabAnimationListener(MainActivity activity, int index) {
        this.activity = activity;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Set directly without animating, since a cancelled animation must not start a new one.
        activity.fab.setScaleX(1.0f);
        activity.fab.setScaleY(1.0f);
    }
}
