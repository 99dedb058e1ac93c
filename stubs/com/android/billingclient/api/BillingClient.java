/*
 * Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 4), which is
 * not available here, nor is its billing service. It answers unpaid: it connects, it lists the
 * requested products at one local price, and no purchase can be made here (a purchase flow ends
 * with ITEM_UNAVAILABLE and no purchase). The only purchases it knows are those a test gives it
 * through addTestPurchase (nothing in the app calls that); it keeps them in the app's preferences,
 * lists them in queryPurchasesAsync and completes a purchase flow for their product with them.
 * Answers come on the main thread, as from the real client.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    private static final String PREFS_NAME = "billing_stand_in";
    private static final String PREFS_KEY_PURCHASES = "purchases";
    /** The store's price list is not here: every product is listed at this one price. */
    private static final long LOCAL_PRICE_WON = 1200;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context.getApplicationContext();
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Test hook (no caller in the app): the billing service owns this purchase from now on.
     */
    public static void addTestPurchase(Context context, Purchase purchase) {
        SharedPreferences preferences = getPreferences(context);
        Set<String> purchases = new HashSet<>(preferences.getStringSet(PREFS_KEY_PURCHASES, Collections.<String>emptySet()));
        purchases.add(purchase.getOriginalJson());
        preferences.edit().putStringSet(PREFS_KEY_PURCHASES, purchases).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private List<Purchase> loadPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String json : getPreferences(context).getStringSet(PREFS_KEY_PURCHASES, Collections.<String>emptySet())) {
            try {
                purchases.add(new Purchase(json, ""));
            } catch (JSONException e) {
                // a stored purchase always parses; one that doesn't is not owned
            }
        }
        return purchases;
    }

    private Purchase findPurchase(String sku) {
        for (Purchase purchase : loadPurchases()) {
            if (purchase.getSkus().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Ready at once; onBillingServiceDisconnected is never called here.
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> skuDetailsList = new ArrayList<>();
        String price = NumberFormat.getCurrencyInstance(Locale.KOREA).format(LOCAL_PRICE_WON);
        try {
            for (String sku : params.getSkusList()) {
                JSONObject json = new JSONObject()
                        .put("productId", sku)
                        .put("type", params.getSkuType())
                        .put("price", price);
                skuDetailsList.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), skuDetailsList);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        // The sku type is ignored: all stored purchases are listed, where the real client lists
        // only those of that type.
        final List<Purchase> purchases = loadPurchases();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    /**
     * The flow is launched (OK); its end comes to the PurchasesUpdatedListener: the owned test
     * purchase of that product, or else ITEM_UNAVAILABLE with no purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = findPurchase(params.getSkuDetails().getSku());
        post(new Runnable() {
            @Override
            public void run() {
                if (purchase != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                            Collections.singletonList(purchase));
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE,
                            "No purchase can be made here: the billing service is not available."), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        // The stored purchase is not marked, so isAcknowledged stays as it was, unlike the real
        // store.
        for (Purchase purchase : loadPurchases()) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                responseCode = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(responseCode, "");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing; the real Library 4 build throws without this call or without a listener.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
