/*
 * Shows the dial's minute count as centred text. The count, the colour for running or idle, and a
 * size scaled to the dial are set by the dial's owner.
 */
package com.lantavio.sleeptimer.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.lantavio.sleeptimer.R;

/**
 * The minutes in the middle of the dial; while the timer runs they show in the accent colour.
 */
public class MinutesLabel extends AppCompatTextView {

    public MinutesLabel(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // A new label always starts in the idle colour.
        setRunning(false);
    }

    public void setMinutes(int minutes) {
        // For example, 15 becomes "15 " followed by the short minutes unit.
        setText(minutes + " " + getContext().getString(R.string.minutes_short));
    }

    public void setRunning(boolean running) {
        setTextColor(ContextCompat.getColor(getContext(), running ? R.color.colorAccent : R.color.textColorSecondary));
    }

    /**
     * Sizes the text to the dial's side length in pixels.
     */
    public void setTextParams(int size) {
        // A side of 800 px gives 100 px text. Pixel units stop the size from being scaled by
        // screen density a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 8.0f);
    }
}
