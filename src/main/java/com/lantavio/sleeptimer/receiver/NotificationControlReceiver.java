/*
 * Handles the broadcasts from the notification buttons, which move the running timer's end by the
 * user's step or stop the timer. The step is the extend_minutes preference, with 10 as the
 * default. Extend and shorten first shift the stored end time. Only when a remaining-minutes value
 * is stored do they also update it, send the matching action to the timer service and refresh the
 * displayed time.
 */
package com.lantavio.sleeptimer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.PreferenceStore;

import timer.TimerUtils;

public class NotificationControlReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null action is ignored, and unknown actions fall through the switch without effect.
        String action = intent.getAction();
        if (action != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            switch (action) {
                case "com.lantavio.sleeptimer.receiver.ACTION_EXTEND":
                    int extendMinutes = pref.getInt(context.getApplicationContext().getString(R.string.attr_extend_minutes), 10);
                    PreferenceStore endTimeStoreExtend = TimerUtils.getPreferenceStore(context);
                    // The step is converted to milliseconds in long arithmetic; 10 minutes gives
                    // 10 * 60000L = 600000 ms. A missing end time reads as 0.
                    long endTimeExtend = endTimeStoreExtend.sharedPreferences.getLong(endTimeStoreExtend.context.getString(R.string.attr_end_time), 0L) + (extendMinutes * 60000L);
                    TimerUtils.getPreferenceStore(context).setEndTime(endTimeExtend);
                    PreferenceStore remainingStoreExtend = TimerUtils.getPreferenceStore(context);
                    int remainingMinutesExtend = remainingStoreExtend.sharedPreferences.getInt(remainingStoreExtend.context.getString(R.string.attr_remaining_minutes), -1);
                    // -1 is the default for a missing value. In that case only the end time
                    // changes, and the service is not told.
                    if (remainingMinutesExtend != -1) {
                        int newMinutes = remainingMinutesExtend + extendMinutes;
                        PreferenceStore updateStoreExtend = TimerUtils.getPreferenceStore(context);
                        updateStoreExtend.sharedPreferences.edit().putInt(updateStoreExtend.context.getString(R.string.attr_remaining_minutes), newMinutes).apply();
                        TimerUtils.sendServiceAction(context, "com.lantavio.sleeptimer.service.ACTION_EXTEND");
                        TimerUtils.updateRemainingTime(context, newMinutes);
                    }
                    break;
                case "com.lantavio.sleeptimer.receiver.ACTION_SHORTEN":
                    int shortenMinutes = pref.getInt(context.getApplicationContext().getString(R.string.attr_extend_minutes), 10);
                    PreferenceStore endTimeStoreShorten = TimerUtils.getPreferenceStore(context);
                    // The same step as extend, subtracted: an end time of T moves to T - 600000
                    // for a 10-minute step.
                    long endTimeShorten = endTimeStoreShorten.sharedPreferences.getLong(endTimeStoreShorten.context.getString(R.string.attr_end_time), 0L) - (shortenMinutes * 60000L);
                    TimerUtils.getPreferenceStore(context).setEndTime(endTimeShorten);
                    PreferenceStore remainingStoreShorten = TimerUtils.getPreferenceStore(context);
                    int remainingMinutesShorten = remainingStoreShorten.sharedPreferences.getInt(remainingStoreShorten.context.getString(R.string.attr_remaining_minutes), -1);
                    if (remainingMinutesShorten != -1) {
                        int newMinutes = remainingMinutesShorten - shortenMinutes;
                        // Remaining minutes never drop below zero; 5 remaining with a 10-minute
                        // step gives -5, stored as 0.
                        if (newMinutes < 0) newMinutes = 0;
                        PreferenceStore updateStoreShorten = TimerUtils.getPreferenceStore(context);
                        updateStoreShorten.sharedPreferences.edit().putInt(updateStoreShorten.context.getString(R.string.attr_remaining_minutes), newMinutes).apply();
                        TimerUtils.sendServiceAction(context, "com.lantavio.sleeptimer.service.ACTION_SHORTEN");
                        TimerUtils.updateRemainingTime(context, newMinutes);
                    }
                    break;
                case "com.lantavio.sleeptimer.receiver.ACTION_STOP":
                    // Stopping is delegated entirely to TimerUtils.stopTimer; no preferences are
                    // read for this action.
                    TimerUtils.stopTimer(context);
                    break;
            }

        }
    }
}
