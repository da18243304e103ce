/*
 * Wraps the app's default SharedPreferences, the file the settings screen reads and writes, and
 * stores the timer's end time under its resource-defined key.
 */
package com.lantavio.sleeptimer;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's default preferences, the same file the settings screen writes.
 */
public class PreferenceStore {
    public final Context context;
    public final SharedPreferences sharedPreferences;

    public PreferenceStore(Context context) {
        this.context = context;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores when the timer ends, in milliseconds since the epoch; 0 means no timer.
     */
    public final void setEndTime(long endTime) {
        // The key comes from a string resource, so renaming the resource value moves the stored
        // end time to a new key. apply() writes in the background.
        sharedPreferences.edit().putLong(context.getString(R.string.attr_end_time), endTime).apply();
    }
}
