/*
 * Drives the remove-ads purchase. connect() opens the billing connection; on setup the caches can
 * remove the ads at once, and then every owned in-app purchase is queried and passed to
 * handlePurchase. purchase() fetches the product's details, and their answer launches the store's
 * purchase flow. The result of that flow arrives through the client's update listener, which also
 * calls handlePurchase. The public fields billingClient, handler, both caches, licenseKey,
 * callback and retryDelayMillis are assigned from outside and must be set before connect() or any
 * callback runs.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lantavio.sleeptimer.activity.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

/**
 * The remove-ads purchase through Play Billing. A purchase counts only once its signature
 * verifies against the app's licence key; then the ads are removed and it is cached.
 */
public class BillingManager implements BillingClientStateListener, PurchasesResponseListener,
        ProductDetailsResponseListener {
    /**
     * The product id that is queried, bought, checked inside each purchase and used as the cache
     * key.
     */
    public static final String REMOVE_ADS = "remove_ads";

    public final Context context;
    /** Wait before reconnecting after a set-up billing connection is lost. */
    public long retryDelayMillis;
    /** Set once the billing connection has been set up. */
    public boolean initialized;
    /**
     * Carries the delayed reconnect and the menu rebuild; both run on this handler's looper.
     */
    public Handler handler;
    /** The app's base64 RSA public key from the store, which purchase signatures verify against. */
    public String licenseKey;
    /** The activity whose menu is rebuilt once the ads are removed. */
    public Activity callback;
    /**
     * Written by handlePurchase; at setup an entry here, or in subscriptionsCache, removes the ads
     * without waiting for the store.
     */
    public BillingCache productsCache;
    public BillingCache subscriptionsCache;
    /** The store's merchant id of the app's seller. */
    public String merchantId;
    public BillingClient billingClient;
    /**
     * Kept because the product-details callback gets no activity; a second purchase() before the
     * answer replaces it.
     */
    public Activity purchaseActivity;

    public BillingManager(Context context) {
        this.context = context;
    }

    /**
     * Whether the store's billing service is on the device.
     */
    public static boolean isAvailable(Context context) {
        // The bind intent is limited to the store's package, so only that app's billing service
        // counts.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    /**
     * Starts the billing connection; while connecting or connected this changes nothing.
     */
    public void connect() {
        // Only a DISCONNECTED client is started. CONNECTING and CONNECTED are left alone, so
        // repeated or retried calls never start a second connection; a CLOSED client is left alone
        // as well.
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
            billingClient.startConnection(this);
        }
    }

    public boolean isConnected() {
        return billingClient.isReady();
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // A failed setup leaves initialized false, so a later disconnect is not retried.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            initialized = true;
            // Removing the ads from the cache first keeps them hidden when the store is slow or
            // offline; the query below can call removeAds again, which only rebuilds the menu a
            // second time.
            if (productsCache.contains(REMOVE_ADS) || subscriptionsCache.contains(REMOVE_ADS)) {
                removeAds();
            }
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build(), this);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A connection that never set up is not retried.
        if (initialized) {
            // connect() checks the state again when it runs, so a connection that came back
            // meanwhile is not started twice.
            handler.postDelayed(this::connect, retryDelayMillis);
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        // The response code is not checked; an empty list removes nothing and leaves the cached
        // state as it is.
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
    }

    /**
     * Starts the purchase flow of the remove-ads product once the store has described it.
     */
    public void purchase(Activity activity) {
        // The activity is stored before the query, because the answer only arrives later in
        // onProductDetailsResponse.
        purchaseActivity = activity;
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(REMOVE_ADS).setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product)).build(), this);
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
        // A failed query, or a product the store does not know (empty list), ends here without
        // launching anything.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && !details.isEmpty()) {
            BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details.get(0)).build();
            billingClient.launchBillingFlow(purchaseActivity, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(params)).build());
        }
    }

    /**
     * A bought remove-ads purchase whose signature verifies removes the ads, is cached and
     * acknowledged; any other is ignored.
     */
    public void handlePurchase(Purchase purchase) {
        // Pending or unspecified purchases fail the first test; they are handled when they reach
        // the PURCHASED state and arrive again, either as an update or in the next setup's query.
        // The signature is checked last, so the key is only parsed for a candidate that matches.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                || !purchase.getProducts().contains(REMOVE_ADS) || !isSignatureValid(purchase)) {
            return;
        }
        // Cached before acknowledging, so the next setup removes the ads even if the
        // acknowledgement fails.
        productsCache.put(REMOVE_ADS, purchase.getOriginalJson());
        // The acknowledgement's answer is ignored. A failed one is simply tried again, because
        // every owned purchase passes through here at each setup.
        if (!purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), ignored -> { });
        }
        removeAds();
    }

    public boolean isSignatureValid(Purchase purchase) {
        try {
            // The key is parsed again on every call: base64 text is decoded to X.509
            // SubjectPublicKeyInfo bytes, then read as an RSA public key.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The exact JSON string the store returned is verified. Any re-encoded or reordered
            // copy would fail.
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as an unparsable key, bad base64 or a missing value, counts as an
            // unverified purchase, which is then ignored rather than crashing the billing
            // callback.
            return false;
        }
    }

    public void removeAds() {
        // The flag is static, so it is shared by every MainActivity instance.
        MainActivity.adsRemoved = true;
        // The menu rebuild is posted rather than called directly, so it runs on the handler's
        // looper whichever thread calls this method.
        handler.post(callback::invalidateOptionsMenu);
    }
}
