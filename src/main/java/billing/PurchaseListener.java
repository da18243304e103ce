/*
 * Hands each purchase from the billing client's purchase updates to BillingManager.handlePurchase,
 * which alone decides whether the purchase counts.
 */
package billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * The billing client's purchase updates, each handed to the manager's verification.
 */
public final class PurchaseListener implements PurchasesUpdatedListener {
    public final BillingManager manager;

    public PurchaseListener(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancelled, failed or pending-result updates, and an OK result whose list is null, do
        // nothing.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                manager.handlePurchase(purchase);
            }
        }
    }
}
