/*
 * Store screen for the single "ad_free" in-app product. onCreate starts a billing connection, and
 * the manager reports back through the listener callbacks. onValidationDone hides the loading view
 * and shows either the price or the purchased state. onPurchased, onPurchaseCancelled and
 * onPurchaseFailed end a purchase, onRestoreFinished ends a restore, and onError shows a message
 * whose button closes the screen. A progress dialog is shown when a purchase flow launches or a
 * restore starts, and the callback that ends it dismisses it.
 */
package net.dranotro.reading_diary.application.store;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.util.DialogUtils;
import app.util.analytics.Analytics;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.shelf.BaseActivity;
import net.dranotro.reading_diary.application.shelf.Products;
import net.dranotro.reading_diary.application.shelf.dialog.ProgressDialog2;
import net.dranotro.reading_diary.framework.in_app_purchase.IapBillingManager;

public class StoreActivity extends BaseActivity implements View.OnClickListener,
        IapBillingManager.BillingListener {
    private View loadingView;
    private View restoreButton;
    private View adFreeCard;
    private TextView priceTextView;
    private IapBillingManager billing;
    /**
     * Becomes true in onValidationDone. Until then onRestoreFinished only dismisses the progress
     * dialog and shows no message.
     */
    private boolean restoreRequested = false;

    private void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.store);
    }

    private void onAdFreeClicked() {
        String adFreeSkuId = "ad_free";

        SkuDetails skuDetails = billing.findSkuDetails(adFreeSkuId);
        BillingResult responseCode = billing.launchBillingFlow(this, skuDetails);
        // A zero response code is the billing library's OK. A null result or any other code shows
        // the failure message and no progress dialog.
        if (responseCode == null || responseCode.getResponseCode() != 0) {
            DialogUtils.showMessage(this,
                    getString(R.string.notify),
                    getString(R.string.iap_purchase_failed)
            );
            return;
        }
        // Dismissed later by onPurchased, onPurchaseCancelled or onPurchaseFailed.
        ProgressDialog2.showProgress(this);
    }

    private void onRestoreClicked() {
        ProgressDialog2.showProgress(this);
        // The result arrives through onRestoreFinished.
        billing.restore(false);
    }

    private void showPurchasedState() {
        // Taps on the card no longer start a purchase.
        adFreeCard.setClickable(false);
        priceTextView.setText(R.string.purchased);
        priceTextView.setTextColor(ContextCompat.getColor(this, R.color.black_divider));
        priceTextView.setTextSize(16);
    }

    @Override
    public void onPurchaseCancelled() {
        ProgressDialog2.dismissProgress();
    }

    @Override
    public void onValidationDone() {
        hideLoadingView();
        restoreRequested = true;

        String adFreeSkuId = "ad_free";

        // An owned product shows the purchased state instead of a price.
        if (billing.hasValidPurchase(adFreeSkuId)) {
            showPurchasedState();
            return;
        }

        SkuDetails skuDetails = billing.findSkuDetails(adFreeSkuId);
        // Without loaded details the price text keeps its layout value.
        if (skuDetails != null) {
            priceTextView.setText(skuDetails.getPrice());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ad_free_card_view:
                onAdFreeClicked();
                break;
            case R.id.restore_button_text_view:
                onRestoreClicked();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_layout);
        setupToolbar();

        loadingView = findViewById(R.id.iap_init_loading_view);

        adFreeCard = findViewById(R.id.ad_free_card_view);
        adFreeCard.setOnClickListener(this);

        restoreButton = findViewById(R.id.restore_button_text_view);
        restoreButton.setOnClickListener(this);

        priceTextView = findViewById(R.id.price_text_view);

        // Products.adFreeSkus lists the products the manager handles. The listener is set before
        // startConnection, which leads to the callbacks below.
        billing = new IapBillingManager("InAppPurchase", Products.adFreeSkus);
        billing.setListener(this);
        billing.startConnection(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener stops later billing callbacks from reaching this finished
        // activity.
        billing.setListener(null);
    }

    @Override
    public void onError(IapBillingManager.BillingError billingError) {
        int messageResource;
        switch (billingError) {
            case START_CONNECTION_ERROR:
                messageResource = R.string.iap_start_connection_error;
                break;
            case LOAD_PRODUCTS_ERROR:
                messageResource = R.string.iap_load_products_error;
                break;
            case LOAD_VALIDATIONS_ERROR:
                messageResource = R.string.iap_load_validations_error;
                break;
            default:
                messageResource = R.string.iap_init_failed;
        }

        // A dialog cannot be attached to a destroyed activity, so the message is dropped then.
        if (isDestroyed()) {
            return;
        }

        DialogUtils.showMessage(this,
                getString(R.string.notify),
                getString(messageResource),
                new DialogInterface.OnClickListener() {
                    // Confirming the error closes the store screen.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                },
                false
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPurchased(Purchase purchase) {
        ProgressDialog2.dismissProgress();

        DialogUtils.showMessage(this,
                getString(R.string.notify),
                getString(R.string.iap_purchase_success)
        );
        // The card switches to its purchased state at once, without waiting for another
        // validation.
        showPurchasedState();
    }

    @Override
    public void onRestoreFinished() {
        ProgressDialog2.dismissProgress();

        if (restoreRequested) {
            DialogUtils.showMessage(this,
                    getString(R.string.notify),
                    getString(R.string.iap_purchase_restore_complete)
            );

            // After a restore the purchase state is checked again, so a restored purchase updates
            // the card.
            if (billing.hasValidPurchase("ad_free")) {
                showPurchasedState();
            }
        }
    }

    @Override
    public void onPurchaseFailed() {
        ProgressDialog2.dismissProgress();

        DialogUtils.showMessage(this,
                getString(R.string.notify),
                getString(R.string.iap_purchase_failed)
        );
    }

// protected

    @Override
    protected void onStart() {
        super.onStart();
        // Records the screen view under the name "Store" each time the activity starts.
        Analytics.getInstance().trackScreen(this, "Store");
    }
}
