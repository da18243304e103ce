/*
 * Draws a circular dial for choosing a number of minutes and turns touch drags into that value.
 * The position is kept as an angle in radians, measured clockwise from the top at 6 degrees per
 * minute, together with a count of completed hours; getMinutes combines the two. Every change goes
 * through setCurrentRadian, which updates the centered MinutesLabel, redraws, and passes the value
 * on to the MainActivity behind the listener. Drags can vibrate on each minute step, and the value
 * survives state saves through SavedState.
 */
package com.lantavio.sleeptimer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.lantavio.sleeptimer.PreferenceStore;
import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.activity.MainActivity;

import listeners.TimeChangeListener;
import listeners.VibrationSettingListener;

import tasks.MinutesRunnable;

public class TimeSetterView extends FrameLayout {
    public static final int ZERO = 0;
    public final Paint accentPaint;
    public final Paint activePaint;
    public final int[] defaultColors;
    public final int[] shadowColors;
    public final PreferenceStore prefs = new PreferenceStore(getContext());
    public final VibrationSettingListener prefsListener = new VibrationSettingListener(this, 1);
    public final Paint progressPaint;
    /**
     * Ring width, 10 dp in pixels. Three times this value is the inset from the view edge to the
     * ring.
     */
    public final float strokeWidth;
    /**
     * Half the width, used as both the x and the y of the center because onMeasure makes the view
     * square.
     */
    public int centerX;
    public float[] defaultPositions;
    public final MinutesLabel minutesLabel;
    public boolean disabled;
    /**
     * Suppresses vibration on the first drag step, whose distance is measured from the initial
     * lastX and lastY of 0.
     */
    public boolean firstMove = true;
    public float lastX = 0;
    public float lastY = 0;
    /**
     * Minute value at the last vibration check; a pulse fires only when getMinutes differs from
     * it.
     */
    public int lastMinutes;
    public final Paint knobPaint;

    /**
     * False when the vibration preference was off at construction. In that case vibrator stays
     * null and onTouchEvent never reaches it.
     */
    public boolean hasVibrator;


    public Vibrator vibrator;
    public OnTimeChangedListener listener = null;
    public int radius;
    /**
     * Completed turns of the dial; each turn adds 60 minutes.
     */
    public int hours;

    public float[] progressPositions;

    /**
     * Dial angle in radians, 0 at the top; touch input keeps it between 0 and 2π.
     */
    public double angle = 0;

    public TimeSetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this.prefsListener);

        // The vibration preference counts as on when it is unset.
        if (prefs.sharedPreferences.getBoolean(prefs.context.getString(R.string.attr_timesetter_vibration), true)) {
            this.vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            this.hasVibrator = this.vibrator.hasVibrator();
            if (this.hasVibrator) {
                Vibrator systemService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (systemService != null) {
                    systemService.hasVibrator();
                }
            }
        }

        // FrameLayout skips onDraw by default; without this call the dial would not be painted.
        setWillNotDraw(false);

        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        this.activePaint = new Paint();
        this.activePaint.setAntiAlias(true);
        this.activePaint.setStrokeWidth(strokeWidth);
        this.activePaint.setStyle(Paint.Style.STROKE);

        this.progressPaint = new Paint();
        this.progressPaint.setAntiAlias(true);
        this.progressPaint.setStrokeWidth(strokeWidth);
        this.progressPaint.setStyle(Paint.Style.STROKE);


        this.accentPaint = new Paint();
        this.accentPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.accentPaint.setStrokeWidth(strokeWidth);
        this.accentPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        this.accentPaint.setStyle(Paint.Style.STROKE);

        this.knobPaint = new Paint();
        this.knobPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.knobPaint.setColor(ContextCompat.getColor(getContext(), R.color.timer_button));

        this.defaultColors = new int[]{ContextCompat.getColor(getContext(), R.color.timer_active_gradient0),
                ContextCompat.getColor(getContext(), R.color.timer_active_gradient20),
                ContextCompat.getColor(getContext(), R.color.timer_active_gradient75),
                ContextCompat.getColor(getContext(), R.color.timer_active_gradient100)
        };
        // All four entries are the same color, so the rest of the ring drawn with activePaint
        // looks flat despite its sweep gradient.
        this.shadowColors = new int[]{ContextCompat.getColor(getContext(), R.color.timer_minutes_label),
                ContextCompat.getColor(getContext(), R.color.timer_minutes_label),
                ContextCompat.getColor(getContext(), R.color.timer_minutes_label),
                ContextCompat.getColor(getContext(), R.color.timer_minutes_label)
        };

        this.minutesLabel = new MinutesLabel(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(this.minutesLabel, layoutParams);
    }

    /**
     * Common update path for touch input and setMinutes. The listener is cast to
     * TimeChangeListener to reach its activity, so a listener of any other type fails here.
     * selectedMinutes is written at once, but activity.minutes changes only through the
     * MinutesRunnable that replaces any pending one.
     */
    private void setCurrentRadian(double radian) {
        this.angle = radian;
        int minutes = getMinutes();
        OnTimeChangedListener listener = this.listener;
        if (listener != null) {
            MainActivity activity = ((TimeChangeListener) listener).activity;
            activity.selectedMinutes = minutes;
            // Debounce: apply the new value 200 ms after the last change
            if (minutes != activity.minutes) {
                Handler handler = activity.handler;
                handler.removeCallbacks(activity.pendingUpdate);
                handler.postDelayed(activity.pendingUpdate = new MinutesRunnable(activity, minutes, 6), 200L);
            }
        }
        this.minutesLabel.setMinutes(minutes);
        invalidate();
    }

    /**
     * Example: hours 1 and angle π/2 (90°) give 60 + round(90 / 6) = 75; an angle within 3° of a
     * mark rounds to that mark.
     */
    public int getMinutes() {
        return (this.hours * 60) + ((int) Math.round(Math.toDegrees(this.angle) / 6.0d));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Inset of three stroke widths, the same amount onLayout subtracts from radius, so the arc
        // box runs from the inset to width minus the inset.
        float halfStroke = strokeWidth * 3.0f;
        super.onDraw(canvas);
        if (!this.disabled) {
            canvas.save();
            // Canvas angles start at three o'clock; turning by -90° puts angle 0 at the top of the
            // dial.
            canvas.rotate(-90.0f, this.centerX, this.centerX);
            RectF rectF = new RectF(halfStroke, halfStroke, halfStroke + (this.radius * 2), halfStroke + (this.radius * 2));
            float degAngle = (float) Math.toDegrees(this.angle);
            if (this.hours == 0) {
                canvas.save();
                // Rotating by the dial angle also turns the sweep gradient, so the progress arc
                // from 360 − angle to 360 ends at the knob in the gradient's last color. Example:
                // at 90° the progress arc covers the top-right quarter and activePaint covers the
                // other 270°.
                canvas.rotate(degAngle, this.centerX, this.centerX);
                canvas.drawArc(rectF, 360.0f - degAngle, degAngle, false, this.progressPaint);
                canvas.drawArc(rectF, 0.0f, 360.0f - degAngle, false, this.activePaint);
                canvas.restore();
            } else {
                // From one hour on, the whole ring is drawn as progress.
                canvas.save();
                canvas.rotate(degAngle, this.centerX, this.centerX);
                canvas.drawArc(rectF, 0.0f, 360.0f, false, this.progressPaint);
                canvas.restore();
            }

            // Knob center on the ring in the rotated frame; centerX also serves as y because the
            // view is square.
            float[] point = new float[]{(float) (this.radius * Math.cos(this.angle) + this.centerX), (float) (this.radius * Math.sin(this.angle) + this.centerX)};

            canvas.drawCircle(point[0], point[1], (int) (strokeWidth * 1.5d), this.knobPaint);
            canvas.restore();
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.centerX = getWidth() / 2;
        this.radius = (int) (this.centerX - (this.strokeWidth * 3.0f));
        // The shaders depend on the center, so they are rebuilt on every layout. The progress
        // gradient reaches its second color at 7.5% of the turn instead of 15%.
        this.defaultPositions = new float[]{0.0f, 0.15f, 0.6f, 1.0f};

        this.activePaint.setShader(new SweepGradient(this.centerX, this.centerX, this.shadowColors, this.defaultPositions));
        this.progressPositions = new float[]{0.0f, 0.075f, 0.6f, 1.0f};
        this.progressPaint.setShader(new SweepGradient(this.centerX, this.centerX, this.defaultColors, this.progressPositions));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces a square on the smaller side. super.onMeasure still runs so the child label gets
        // measured, and then its size is replaced by the square.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int min = Math.min(width, height);
        this.minutesLabel.setTextParams(min);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(min, min);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // Restored minutes go through setMinutes, so the listener gets them like any other
            // change; a disabled dial ignores them.
            if (!this.disabled) {
                setMinutes(savedState.minutes);
            }
            return;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        // The combined minutes are stored, not the angle and hours, so restoring rebuilds both.
        savedState.minutes = getMinutes();
        return savedState;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // A disabled dial passes touches to the default handling.
        if (!this.disabled) {
            int halfWidth = getWidth() / 2;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Input that is not from a pointer counts as a click right away. Returning
                    // true on every down keeps the following move and up events coming to this
                    // view.
                    if (!event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
                        super.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release within 200 ms of the press counts as a tap.
                    if (event.getEventTime() - event.getDownTime() < 200L) {
                        super.performClick();
                        return true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Distance from the previous move event, used below to choose the vibration
                    // length.
                    float dx = event.getX() - this.lastX;
                    float dy = event.getY() - this.lastY;
                    float distance = (float) Math.sqrt((dx * dx) + (dy * dy));

                    this.lastX = event.getX();
                    this.lastY = event.getY();

                    float currentX = event.getX();
                    // Coordinates are taken relative to the center, and halfWidth also serves for
                    // y because the view is square.
                    float center = halfWidth;
                    currentX -= center;
                    // Angle measured clockwise from the top of the dial
                    double currentRadian = 1.5707963267948966d + Math.atan((event.getY() - center) / currentX);
                    // To the right of center, atan gives −π/2..π/2, so the angle falls between 0
                    // and π; in the left half π is added. Example: a point directly left has dy =
                    // 0, which gives π/2 + π, read as 45 minutes.
                    if (currentX < 0.0f) {
                        // With no hours and the angle in the first quarter, a touch in the left
                        // half is a backward drag over the top. It clamps to 0 instead of jumping
                        // to about 59 minutes.
                        if (this.angle < 1.5707963267948966d) {
                            if (this.hours == 0) {
                                setCurrentRadian(0.0d);
                                return true;
                            }
                        }

                        currentRadian += Math.PI;
                    }
                    // Crossing the top of the dial adds or removes an hour
                    if (currentRadian >= this.angle || this.angle - currentRadian <= Math.PI) {
                        int currentHours = this.hours;
                        // A backward wrap shows as the new angle exceeding the old by more than π;
                        // hours only drop while above zero.
                        if (currentHours > 0 && currentRadian > this.angle && currentRadian - this.angle > Math.PI) {
                            this.hours = currentHours - 1;
                        }
                    } else {
                        // Forward wrap, where the new angle is more than π below the old. Example:
                        // at 0:58 (348°) a drag to 12° gives 348 − 12 > 180, so hours becomes 1
                        // and the value becomes 62.
                        this.hours = this.hours + 1;
                    }

                    setCurrentRadian(currentRadian);
                    int minutes = getMinutes();
                    // The first step, and devices without vibration, only record the value.
                    if (this.firstMove || !this.hasVibrator) {
                        this.firstMove = false;
                        this.lastMinutes = minutes;
                        return true;
                    }
                    if (this.lastMinutes != minutes) {
                        this.lastMinutes = minutes;

                        // Faster drags give shorter pulses: over 10 px since the last event gives
                        // 10 ms, over 5 px gives 20 ms, and otherwise 30 ms. The leading 0 is the
                        // delay before the pulse, and -1 turns off repeating.
                        long[] pattern = {0, 30};
                        if (distance > 10) {
                            pattern = new long[]{0, 10};
                        } else if (distance > 5) {
                            pattern = new long[]{0, 20};
                        }

                        // API 26 and later use VibrationEffect; older versions use the array
                        // overload.
                        if (Build.VERSION.SDK_INT >= 26) {

                            this.vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));


                            return true;
                        }

                        this.vibrator.vibrate(pattern, -1);
                        return true;
                    }
                // A move that leaves the minute unchanged falls through to this case.
                default:
                    return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Example: 135 splits into hours 2 and remainder 15, which becomes 90°, or π/2 radians.
     */
    public void setMinutes(int minutes) {
        this.hours = minutes / 60;
        int remainder = minutes % 60;
        setCurrentRadian(Math.toRadians(6.0d * remainder));
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        this.listener = onTimeChangedListener;
    }

    /**
     * Carries the combined minute value through saved instance state; writeToParcel appends it
     * after the superclass data.
     */
    public static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
        public int minutes;

        public SavedState(Parcel in) {
            super(in);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }


        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.minutes);
        }
    }
}
