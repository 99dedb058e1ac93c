/*
 * Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener (Google Play Billing Library 4), which is not
 * available here, nor is its billing service.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
