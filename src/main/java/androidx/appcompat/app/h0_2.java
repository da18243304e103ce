package androidx.appcompat.app;

import android.os.VibrationEffect;

/**
 * Vibration helper under a machine-made name (API 26+).
 */
public class h0_2 {

    /** The pattern played once: -1 means no repeat. */
    public static VibrationEffect f(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, -1);
    }
}
