/*
 * Rebuilds a TimeSetterView.SavedState from a parcel, so the dial's chosen minutes survive
 * recreation.
 */
package com.lantavio.sleeptimer.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads back what TimeSetterView.SavedState.writeToParcel writes.
 */
public class SavedStateCreator implements Parcelable.Creator<TimeSetterView.SavedState> {

    @Override
    public TimeSetterView.SavedState createFromParcel(Parcel in) {
        // The constructor reads the parent view state first, so minutes must be read after it, in
        // the same order as writeToParcel.
        TimeSetterView.SavedState state = new TimeSetterView.SavedState(in);
        state.minutes = in.readInt();
        return state;
    }

    @Override
    public TimeSetterView.SavedState[] newArray(int size) {
        return new TimeSetterView.SavedState[size];
    }
}
