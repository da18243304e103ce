/*
 * Stand-in for the Appodeal consent service, which is not rebuilt here. It answers at once: no
 * consent is needed unless a test's own call sets consentRequired; a request without an app key
 * fails. showConsentForm records the activity it was asked on.
 */
package com.appodeal.consent;

import android.app.Activity;

public class ConsentManager {
    public static boolean consentRequired = false;
    public static Activity consentFormActivity;

    public static void requestConsentInfoUpdate(ConsentUpdateRequestParameters parameters,
                                                ConsentInfoUpdateCallback callback) {
        if (parameters.appKey == null || parameters.appKey.isEmpty()) {
            callback.onFailed("No app key");
        } else {
            callback.onUpdated(consentRequired);
        }
    }

    public static void showConsentForm(Activity activity) {
        // This stub only records the activity and shows no form, unlike the real service, which
        // displays its consent form.
        consentFormActivity = activity;
    }
}
