/*
 * Stand-in for the Appodeal ad network SDK, which is not rebuilt here. No ad is ever loaded
 * unless a test's own call adds its type to loadedAdTypes; show records what it was asked.
 */
package com.appodeal.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {
    /** Bit mask of the ad types that have an ad loaded. */
    public static int loadedAdTypes = 0;
    /** The placements show was asked for, in order. */
    public static final List<String> shown = new ArrayList<>();

    public static boolean isLoaded(int adType) {
        return (loadedAdTypes & adType) == adType;
    }

    public static boolean canShow(int adType, String placement) {
        return isLoaded(adType);
    }

    /** A shown ad is used up. */
    public static boolean show(Activity activity, int adType, String placement) {
        if (!isLoaded(adType)) {
            return false;
        }
        loadedAdTypes &= ~adType;
        shown.add(placement);
        return true;
    }

    /**
     * This stub always returns a fixed string, whereas the real Appodeal.getVersion gives the SDK
     * version.
     */
    public static String getVersion() {
        return "stand-in";
    }
}
