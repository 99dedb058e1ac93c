/*
 * Runs Google Play Billing purchases and restores, checks each receipt with the verification
 * server, and keeps results that pass in an IapValidationRepo. startConnection must come first
 * because it builds the BillingClient. After a successful setup, the product details load, then
 * initialize reloads stored validations, re-checks the entries dropped as invalid, and either
 * restores from Play (when nothing is stored) or reports validation done. New purchases flow from
 * purchaseListener into handlePurchase, which acknowledges each one, verifies it on a background
 * thread and reports it. Network checks run on newly started threads, and every BillingListener
 * callback is posted to the main looper.
 */
package net.dranotro.reading_diary.framework.in_app_purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class IapBillingManager {

    public interface BillingListener {

        void onPurchaseCancelled();

        void onValidationDone();

        void onError(BillingError error);

        void onPurchased(Purchase purchase);

        void onRestoreFinished();

        void onPurchaseFailed();
    }

    public enum BillingError {
        START_CONNECTION_ERROR,
        LOAD_PRODUCTS_ERROR,
        LOAD_VALIDATIONS_ERROR
    }

    /**
     * Held weakly so the manager does not keep the context alive. getContext can therefore return
     * null: loadValidations reports that as an error, and the repo then skips persisting and finds
     * nothing.
     */
    private WeakReference<Context> contextRef;

    private BillingClient billingClient;
    /**
     * Callbacks are posted here so listeners run on the main thread, whichever billing or worker
     * thread produced the event.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private IapValidationRepo repo;
    private List<String> skuList;
    /**
     * Filled by queryProducts, and null until the Play product query returns.
     */
    private List<SkuDetails> skuDetails;
    private BillingListener listener;

    /**
     * Package-private so QueryPurchasesListener can replace it and RestoreRunnable can read it. It
     * holds the newest purchase per product from the last purchase query.
     */
    List<Purchase> pendingPurchases;

    /**
     * On code 0 with a list, each purchase goes to handlePurchase. Code 1 reports a cancellation.
     * Any other code, or code 0 with a null list, ends in onPurchaseFailed.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Logger.logDebug("TsIap", "billingResult = " + billingResult.getResponseCode() + " :: " + billingResult.getDebugMessage() + ", purchases = " + purchases);
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    logPurchase("onPurchasesUpdated()", purchase);
                }
            }
            // 0: OK, 1: canceled by the user
            if (billingResult.getResponseCode() == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == 1) {
                notifyCancelled();
            } else {
                notifyPurchaseFailed();
            }
        }
    };

    /**
     * A successful setup starts the product query, while a failed setup surfaces as
     * START_CONNECTION_ERROR. A disconnect is only logged.
     */
    private BillingClientStateListener connectionListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Logger.logDebug("TsIap", "onBillingSetupFinished() billingResult = " + billingResult.getResponseCode() + " :: " + billingResult.getDebugMessage());
            if (billingResult.getResponseCode() == 0) {
                queryProducts();
            } else {
                notifyError(BillingError.START_CONNECTION_ERROR);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            Logger.logDebug("TsIap", "onBillingServiceDisconnected()");
        }
    };

    /**
     * key names the SharedPreferences entry that the repo stores validations under; skuList lists
     * the product ids queried from Play.
     */
    public IapBillingManager(String key, List<String> skuList) {
        repo = new IapValidationRepo(key);
        this.skuList = skuList;
    }

    /**
     * Acknowledgement is asynchronous and its result is only logged. handlePurchase goes straight
     * on to verification without waiting for it.
     */
    private void completePurchase(final Purchase purchase) {
        logPurchase("completePurchase()", purchase);
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Logger.logDebug("TsIap", "onAcknowledgePurchaseResponse() billingResult = " + billingResult);
            }
        });
    }

    private Context getContext() {
        return contextRef.get();
    }

    /**
     * Queries in-app product details for skuList. A null or empty answer becomes
     * LOAD_PRODUCTS_ERROR; any other answer lets initialize continue startup.
     */
    private void queryProducts() {
        Logger.logDebug("TsIap", "loadProducts() mSkuList = " + skuList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                Logger.logDebug("TsIap", "onSkuDetailsResponse() billingResult = " + billingResult.getResponseCode() + " :: " + billingResult.getDebugMessage() + ", skuDetailsList = " + list);
                // Stored even when null or empty, in which case findSkuDetails returns null for
                // every id.
                skuDetails = list;
                if (skuDetails == null || skuDetails.isEmpty()) {
                    notifyError(BillingError.LOAD_PRODUCTS_ERROR);
                } else {
                    initialize();
                }
            }
        });
    }

    /**
     * Runs on the initialize worker thread. refresh reloads the stored list and drops duplicates
     * and invalid entries, leaving the invalid ones in repo.getPending for revalidatePending.
     */
    private void loadValidations() {
        Context context = getContext();
        if (context == null) {
            notifyError(BillingError.LOAD_VALIDATIONS_ERROR);
            return;
        }
        repo.refresh(context);
    }

    final void logPurchase(String caller, Purchase purchase) {
        ArrayList<String> skuList = purchase.getSkus();
        Logger.logDebug("TsIap", "=================== " + caller + " ===================");
        Logger.logDebug("TsIap", "orderId = " + purchase.getOrderId() + ", purchaseState = " + purchase.getPurchaseState());
        for (String sku : skuList) {
            Logger.logDebug("TsIap", "sku = " + sku);
        }
        Logger.logDebug("TsIap", "=================== End of " + caller + " ===================");
    }

    /**
     * The order matters. The stored list must be loaded before the dropped entries are re-checked,
     * and before isEmpty chooses between a full restore from Play (which ends with
     * onValidationDone because notifyDone is true) and an immediate onValidationDone.
     */
    private void initialize() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                loadValidations();
                revalidatePending();
                if (repo.isEmpty()) {
                    restore(true);
                } else {
                    notifyValidationDone();
                }
            }
        });
    }

    private void runOnMain(Runnable r) {
        handler.post(r);
    }

    /**
     * Each entry dropped as invalid during refresh gets one more server check with its stored
     * receipt, and a passing result is stored again through validateAndStore. This iteration only
     * reads the pending list while validateAndStore changes the main list.
     */
    private void revalidatePending() {
        for (IapValidation validation : repo.getPending()) {
            validateAndStore(validation.productId, validation.receipt);
        }
        // Cleared afterwards so the same entries are not checked again on a later pass.
        repo.clearPending();
    }

    /**
     * Starts a new thread for each task, so blocking network work never runs on the caller's
     * thread.
     */
    final void runInBackground(Runnable r) {
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Only the first sku is sent, paired with the purchase token as the receipt. A purchase with
     * no skus is skipped without any server call.
     */
    final void verify(Purchase purchase) {
        logPurchase("verify()", purchase);
        ArrayList<String> skus = purchase.getSkus();
        if (skus.isEmpty()) {
            return;
        }
        validateAndStore(skus.get(0), purchase.getPurchaseToken());
    }

    /**
     * Blocks for up to three attempts. Only a result that also passes IapValidation.isValid
     * locally is stored and persisted, replacing any earlier entry for that product; a failed or
     * rejected check leaves the repo unchanged.
     */
    private void validateAndStore(String productId, String receipt) {
        IapApi api = new IapApi();
        IapValidation validation = api.validateWithRetry(productId, receipt, 3);
        if (validation != null && validation.isValid()) {
            repo.add(getContext(), validation);
        }
    }

    /**
     * Each notify method hops to the main thread and drops the event if no listener is set. The
     * listener field is read when the posted task runs, not when the event happened.
     */
    private void notifyError(final BillingError error) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    final void notifyValidationDone() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onValidationDone();
                }
            }
        });
    }

    private void notifyPurchaseFailed() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseFailed();
                }
            }
        });
    }

    private void notifyPurchased(final Purchase purchase) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchased(purchase);
                }
            }
        });
    }

    private void notifyCancelled() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseCancelled();
                }
            }
        });
    }

    final void notifyRestoreFinished() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRestoreFinished();
                }
            }
        });
    }

    /**
     * A linear search by sku. It returns null before products have loaded, or for an id that Play
     * did not return.
     */
    public SkuDetails findSkuDetails(String productId) {
        if (skuDetails == null || skuDetails.isEmpty()) {
            return null;
        }
        for (SkuDetails details : skuDetails) {
            if (details.getSku().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    /**
     * Only the Play state 1 (purchased) is handled, and other states such as pending are ignored.
     * Acknowledgement is requested only when Play has not recorded one yet. onPurchased fires
     * after verification finishes, whether or not the server accepted the receipt, so
     * hasValidPurchase is what tells whether a validation was stored.
     */
    void handlePurchase(final Purchase purchase) {
        logPurchase("handlePurchase()", purchase);
        // 1: purchased
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                completePurchase(purchase);
            }
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    verify(purchase);
                    notifyPurchased(purchase);
                }
            });
        }
    }

    /**
     * Must be called before any other billing call, because it sets the context and creates
     * billingClient. The rest of setup continues asynchronously in connectionListener.
     */
    public void startConnection(Context context) {
        contextRef = new WeakReference<>(context);
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
        if (!billingClient.isReady()) {
            billingClient.startConnection(connectionListener);
        }
    }

    /**
     * Consults only the local repo, which reloads from storage when it is empty. A released
     * context yields false.
     */
    public boolean hasValidPurchase(String productId) {
        IapValidation validation = repo.findValid(getContext(), productId);
        return validation != null && validation.isValid();
    }

    /**
     * revalidate decides whether each purchase found is re-verified with the server; notifyDone
     * decides whether onValidationDone follows onRestoreFinished.
     */
    public void queryPurchases(String skuType, boolean revalidate, boolean notifyDone) {
        billingClient.queryPurchasesAsync(skuType, new QueryPurchasesListener(this, revalidate, notifyDone));
    }

    /**
     * Restores in-app purchases with revalidation. initialize passes true so that the restore ends
     * startup with onValidationDone.
     */
    public void restore(boolean notifyDone) {
        Logger.logDebug("TsIap", "restore()");
        queryPurchases("inapp", true, notifyDone);
    }

    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null without launching when activity or details is missing. Otherwise it returns
     * Play's immediate result, and the purchase outcome arrives later through purchaseListener.
     */
    public BillingResult launchBillingFlow(Activity activity, SkuDetails details) {
        if (activity == null || details == null) {
            return null;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build();
        return billingClient.launchBillingFlow(activity, params);
    }
}
