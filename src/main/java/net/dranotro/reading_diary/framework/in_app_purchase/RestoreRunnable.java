/*
 * The background step of a restore. It optionally verifies each collected purchase with the server
 * (a blocking call), then reports that the restore finished and, if asked, that validation is
 * done; both reports are posted to the main thread.
 */
package net.dranotro.reading_diary.framework.in_app_purchase;

import com.android.billingclient.api.Purchase;

class RestoreRunnable implements Runnable {
    final QueryPurchasesListener listener;

    RestoreRunnable(QueryPurchasesListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.revalidate) {
            for (Purchase purchase : listener.manager.pendingPurchases) {
                listener.manager.verify(purchase);
            }
        }
        listener.manager.notifyRestoreFinished();
        if (listener.notifyDone) {
            listener.manager.notifyValidationDone();
        }
    }
}
