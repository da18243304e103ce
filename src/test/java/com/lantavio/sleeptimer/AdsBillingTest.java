/*
 * Robolectric tests of the paid ad removal and of the ads around starting the timer, each
 * beginning from a main screen whose terms are already accepted. Billing is driven either by
 * registering the store's bind service with the package manager or by feeding a purchase straight
 * to PurchaseListener. Ads are observed through the Appodeal fields loadedAdTypes and shown, which
 * AppTest resets before each test.
 */
package com.lantavio.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.appodeal.ads.Appodeal;
import com.lantavio.sleeptimer.activity.MainActivity;

import billing.BillingManager;
import billing.PurchaseListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

public class AdsBillingTest extends AppTest {

    /**
     * Granting POST_NOTIFICATIONS before the activity starts lets a fab click go straight into the
     * start flow instead of stopping at the permission request.
     */
    private MainActivity startWithNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return startMain().get();
    }

    @Test
    public void removeAdsWithoutBillingSaysItIsUnavailable() {
        MainActivity main = startMain().get();
        // A billing connection that never set up is not retried without end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // getNextScheduledTaskTime is zero only when the main looper's queue is empty after ten
        // idle seconds, so nothing keeps rescheduling itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_removeads));
        // Without a store to bind to, choosing remove ads only shows the unavailable toast.
        assertEquals(string(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsWithTheStoreStartsThePurchaseAndStaysUnpaid() {
        // Registering a ResolveInfo for the store's billing bind intent makes that intent resolve,
        // so the billing client finds a service and binds during start, as the bound-connection
        // check confirms.
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "InAppBillingService";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), store);
        MainActivity main = startMain().get();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_removeads));
        idle();
        // No toast means the purchase flow started instead of the unavailable message. Ads stay on
        // because no purchase completes.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(MainActivity.adsRemoved);
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_removeads).isVisible());

        // Setting the static flag by hand shows that the menu reads it each time it is created.
        // AppTest clears it again before the next test.
        MainActivity.adsRemoved = true;
        menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_removeads).isVisible());
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyLeavesAdsOn() throws Exception {
        MainActivity main = startMain().get();
        // The JSON names the remove-ads product in a purchased state, paired with a signature that
        // must not verify.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.lantavio.sleeptimer\","
                + "\"productId\":\"" + BillingManager.REMOVE_ADS + "\",\"purchaseState\":0,\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl");
        new PurchaseListener(main.billingManager).onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        assertFalse(MainActivity.adsRemoved);
        // On failed verification neither the static flag nor the products cache takes the product.
        assertFalse(main.billingManager.productsCache.contains(BillingManager.REMOVE_ADS));
    }

    @Test
    public void firstReadyAdShowsTheExplanationOnceThenTheAd() {
        MainActivity main = startWithNotifications();
        // Sets the fake's loaded ad types before the click, so the start finds an ad ready.
        Appodeal.loadedAdTypes = 3;
        main.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The first time, the explanation dialog comes before any ad; the ad is shown only after
        // the positive button.
        assertTrue(Appodeal.shown.isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The fake records the placement name; sleeptimer_start is the one the start flow uses.
        assertEquals(Collections.singletonList("sleeptimer_start"), Appodeal.shown);

        // Resetting the dialog shadow makes any new dialog detectable. The loaded types are set
        // again before startTimer is called directly.
        ShadowDialog.reset();
        Appodeal.loadedAdTypes = 3;
        main.startTimer();
        // No dialog the second time, yet a second entry in shown, so the explanation appears once
        // and later starts go straight to the ad.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, Appodeal.shown.size());
    }

    @Test
    public void everyTenthStartWithoutAnAdAsksForAReview() {
        MainActivity main = startWithNotifications();
        // Nine earlier starts make this click the tenth. loadedAdTypes is still 0 from the reset,
        // so no ad is ready.
        prefs.edit().putInt(string(R.string.attr_starts), 9).apply();
        main.findViewById(R.id.fab).performClick();
        idle();
        // The click itself raises the stored start count from 9 to 10.
        assertEquals(10, prefs.getInt(string(R.string.attr_starts), 0));
        // The review request is seen only as a log entry under the PlayCore tag.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview")));
    }
}
