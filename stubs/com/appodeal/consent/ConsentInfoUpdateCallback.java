/*
 * Stand-in for the answer of the Appodeal consent service's info request.
 */
package com.appodeal.consent;

public interface ConsentInfoUpdateCallback {
    void onUpdated(boolean consentRequired);

    void onFailed(String error);
}
