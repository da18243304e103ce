/*
 * Runs as the end action of the start/stop button's press animation and grows the button back to
 * normal size.
 */
package tasks;

import com.lantavio.sleeptimer.activity.MainActivity;

/**
 * End action of the start/stop button's press animation (20 is its index under the machine-made
 * name): the button scales back to normal size.
 */
public final class FabScaleRunnable implements Runnable {
    public final MainActivity activity;

    public FabScaleRunnable(MainActivity activity, int index) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The short 100 ms return pairs with the press shrink, and a cancelled press is reset
        // separately by FabAnimationListener.
        activity.fab.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
    }
}
