/*
 * Stand-in for the parameters of the Appodeal consent service's info request; that service is
 * not rebuilt here.
 */
package com.appodeal.consent;

import android.app.Activity;

public class ConsentUpdateRequestParameters {
    public final Activity activity;
    public final String appKey;
    public final Boolean tagForUnderAgeOfConsent;
    public final String sdk;
    public final String sdkVersion;

    public ConsentUpdateRequestParameters(Activity activity, String appKey, Boolean tagForUnderAgeOfConsent,
                                          String sdk, String sdkVersion) {
        this.activity = activity;
        this.appKey = appKey;
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
        this.sdk = sdk;
        this.sdkVersion = sdkVersion;
    }
}
