/*
 * Stand-in for com.android.billingclient.api.PurchasesResponseListener (Google Play Billing Library 4), which is not
 * available here, nor is its billing service.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
