/*
 * Handles the result of a Play purchase query during a restore. It logs each purchase, keeps the
 * newest purchase per product, stores that set in the manager's pendingPurchases, and hands
 * verification to a RestoreRunnable on a new thread. The revalidate and notifyDone flags are kept
 * for that runnable to read.
 */
package net.dranotro.reading_diary.framework.in_app_purchase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class QueryPurchasesListener implements PurchasesResponseListener {
    final IapBillingManager manager;
    final boolean revalidate;
    final boolean notifyDone;

    QueryPurchasesListener(IapBillingManager manager, boolean revalidate, boolean notifyDone) {
        this.manager = manager;
        this.revalidate = revalidate;
        this.notifyDone = notifyDone;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        // The response code is only logged, and whatever list comes back is processed.
        Logger.logDebug("TsIap", "onQueryPurchasesResponse() billingResult = " + billingResult.getResponseCode() + " :: " + billingResult.getDebugMessage() + ", list.size() = " + list.size());
        for (Purchase purchase: list) {
            manager.logPurchase("onQueryPurchasesResponse()", purchase);
        }
        // Keep only the latest purchase per product
        Map<String, Purchase> map = new HashMap<>();
        // Keyed by the first sku only. When purchase times are equal, the purchase seen first is
        // kept.
        for (Purchase purchase: list) {
            String productId = purchase.getSkus().get(0);
            if (map.containsKey(productId)) {
                Purchase oldPurchase = map.get(productId);
                if (oldPurchase.getPurchaseTime() < purchase.getPurchaseTime()) {
                    map.put(productId, purchase);
                }
            } else {
                map.put(productId, purchase);
            }
        }
        // The field is replaced rather than appended to, so results from an earlier query are
        // dropped.
        manager.pendingPurchases = new ArrayList<>();
        manager.pendingPurchases.addAll(map.values());
        manager.runInBackground(new RestoreRunnable(this));
    }
}
