package androidx.appcompat.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.lantavio.sleeptimer.activity.MainActivity;

/**
 * Listener of the start/stop button's press animation under a machine-made name (5 is its index
 * there): a cancelled press, whose end action never runs, still ends at normal size.
 */
public final class e_2 extends AnimatorListenerAdapter {
    public final MainActivity activity;

    public e_2(MainActivity activity, int index) {
        this.activity = activity;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        activity.fab.setScaleX(1.0f);
        activity.fab.setScaleY(1.0f);
    }
}
