/*
 * Handles the ad consent status for the settings screen. The answer either wires up the consent
 * entry's click or removes the entry, and a click opens the consent form.
 */
package consent;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.appodeal.consent.ConsentInfoUpdateCallback;
import com.appodeal.consent.ConsentManager;

import com.lantavio.sleeptimer.activity.SettingsFragment;

/**
 * The answer of the ad consent request: where consent is needed the consent entry stays and opens
 * the consent form; otherwise, or on failure, the entry is removed.
 */
public final class SettingsConsentListener implements ConsentInfoUpdateCallback, Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public SettingsConsentListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onUpdated(boolean consentRequired) {
        if (consentRequired) {
            // The entry stays where it is; only its click action is added here.
            fragment.gdprConsentLink.setOnPreferenceClickListener(this);
        } else {
            // The consent entry lives in the haptic feedback category, so it must be removed from
            // there.
            fragment.hapticFeedbackCategory.removePreference(fragment.gdprConsentLink);
        }
    }

    @Override
    public void onFailed(String error) {
        // On failure the entry is removed, so it never stays without a click action.
        fragment.hapticFeedbackCategory.removePreference(fragment.gdprConsentLink);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        FragmentActivity activity = fragment.getActivity();
        // getActivity() is null once the fragment is detached; the click is then still reported as
        // handled but shows nothing.
        if (activity != null) {
            ConsentManager.showConsentForm(activity);
        }
        return true;
    }
}
