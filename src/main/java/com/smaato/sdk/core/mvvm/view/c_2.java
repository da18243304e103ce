package com.smaato.sdk.core.mvvm.view;

import com.lantavio.sleeptimer.activity.MainActivity;

/**
 * End action of the start/stop button's press animation under a machine-made name (20 is its
 * index there): the button scales back to normal size.
 */
public final class c_2 implements Runnable {
    public final MainActivity activity;

    public c_2(MainActivity activity, int index) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.fab.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
    }
}
