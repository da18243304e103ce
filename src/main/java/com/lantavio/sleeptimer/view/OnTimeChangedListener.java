package com.lantavio.sleeptimer.view;

/**
 * The dial's listener; TimeSetterView hands each new value to its TimeChangeListener's activity.
 */
public interface OnTimeChangedListener {
}
