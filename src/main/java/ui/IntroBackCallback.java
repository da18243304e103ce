/*
 * While enabled it takes back presses and discards them, so the default finish never runs.
 * Constructed with false, back works normally.
 */
package ui;

import androidx.activity.OnBackPressedCallback;

/**
 * Back on the intro screen does nothing: the terms must be accepted first.
 */
public final class IntroBackCallback extends OnBackPressedCallback {

    public IntroBackCallback(boolean enabled) {
        super(enabled);
    }

    @Override
    public void handleOnBackPressed() {
    }
}
