/*
 * Persists owned products in one private SharedPreferences file per cache name. A product id's
 * presence marks the product as owned, and its value holds that purchase's JSON.
 */
package billing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The persisted owned products under one name: product id to its purchase data.
 */
public class BillingCache {
    public final SharedPreferences preferences;

    public BillingCache(Context context, String name) {
        // The file name is the package name with the given name appended, so caches built with
        // different names never share keys.
        preferences = context.getSharedPreferences(context.getPackageName() + name, Context.MODE_PRIVATE);
    }

    public boolean contains(String productId) {
        return preferences.contains(productId);
    }

    public void put(String productId, String purchaseJson) {
        // apply() updates the in-memory map at once and writes to disk in the background, so
        // contains() sees the new id straight away.
        preferences.edit().putString(productId, purchaseJson).apply();
    }
}
