/*
 * Robolectric tests of ad-free purchase, the banner and interstitial ads, and the review prompt.
 * ShadowInterstitialAd replaces interstitial loading with a counter. The tests write preference
 * keys directly to set up counts, timestamps and stored purchase validations, then read them back
 * after the app runs. The first test points iap.address at a port that was just closed, so
 * requests to it cannot connect.
 */
package net.dranotro.reading_diary.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import app.core.common.util.HashUtils;
import app.util.PrefsHelper;
import app.util.ads.AdFreeStatus;
import net.dranotro.reading_diary.AppHost;
import net.dranotro.reading_diary.R;
import net.dranotro.reading_diary.application.common.data.Book;
import net.dranotro.reading_diary.application.database.DatabaseManager;
import net.dranotro.reading_diary.application.database.PrefData;
import net.dranotro.reading_diary.application.database.ReviewPrompt;
import net.dranotro.reading_diary.application.main.MainActivity;
import net.dranotro.reading_diary.application.store.StoreActivity;

/** The ad-free store, the banner, the interstitial and the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /** Counts the interstitial loads asked for. */
    @Implements(value = InterstitialAd.class, isInAndroidSdk = false)
    public static class ShadowInterstitialAd {
        /**
         * Static, so it counts every load request made in the process.
         */
        static int loads;

        @Implementation
        protected static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
            // The callback is never called, so no ad ever arrives; only the request is counted.
            loads++;
        }
    }

    /**
     * Waits until a new AlertDialog replaces the one given and returns its message text.
     */
    private static String latestMessage(Dialog before) throws Exception {
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void unpaidStoreAndARefusedPurchaseKeepTheBanner() throws Exception {
        // Binding port 0 yields a free port, and closing the socket at once leaves an address
        // where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("iap.address", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        // a stored validation list whose hash does not match is dropped
        PrefsHelper.getEditor(AppHost.context()).putString("InAppPurchase", "[]").putString("InAppPurchase_hash", "x").commit();
        MainActivity main = AppHost.startToMain().get();
        // Without ad-free status the banner has made an ad request.
        assertNotNull(((AdView) main.findViewById(R.id.adView)).getLastAdRequest());
        assertNull(PrefsHelper.getString(main, "InAppPurchase"));

        // the store row of the settings screen's normal section
        AppHost.tapDrawerItem(main, 6);
        AppHost.idleUntil(() -> main.findViewById(R.id.container) != null);
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.container)).getChildAt(0)).getChildAt(2).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), opened.getComponent().getClassName());
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, opened).setup().get();
        AppHost.idleUntil(() -> store.findViewById(R.id.iap_init_loading_view).getVisibility() == View.GONE);
        String price = ((TextView) store.findViewById(R.id.price_text_view)).getText().toString();
        // The price text must contain "1,200"; the message shows the whole text on failure.
        assertTrue(price, price.contains("1,200"));

        // Buying must fail here and show the failure message.
        store.findViewById(R.id.ad_free_card_view).performClick();
        assertEquals("구매하지 못했습니다.", latestMessage(ShadowDialog.getLatestDialog()));

        // A purchase with an empty signature is added to the test billing client so that restore
        // finds one.
        BillingClient.addTestPurchase(store, new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"ad_free\",\"purchaseTime\":1,\"purchaseToken\":\"t\"}", ""));
        store.findViewById(R.id.restore_button_text_view).performClick();
        // Restore reports success, yet no validation list is saved and a freshly built main screen
        // still requests and shows the banner.
        assertEquals("구매 내역을 복원했습니다.", latestMessage(ShadowDialog.getLatestDialog()));
        assertNull(PrefsHelper.getString(main, "InAppPurchase"));
        AdView banner = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.adView);
        assertNotNull(banner.getLastAdRequest());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    @Config(shadows = ShadowInterstitialAd.class, instrumentedPackages = "com.google.android.gms.ads.interstitial")
    public void interstitialWaitsForTheThresholdAndDelayAndValidationsNeedTheirHash() throws Exception {
        // Drives the main screen's stop count through pause and stop cycles and watches the
        // interstitial load counter.
        ActivityController<MainActivity> main = AppHost.startToMain();
        SharedPreferences prefs = PrefsHelper.getPreferences(main.get());
        main.pause().stop();
        main.restart().resume().pause().stop();
        // After two stops the stored count is 1.
        assertEquals(1, prefs.getInt("MainStopCount", 0));
        // Count 3 with a timestamp of 0; the next stop still asks for no interstitial.
        prefs.edit().putInt("MainStopCount", 3).putLong("MainStopCountUpdateTs", 0).commit();
        main.restart().resume().pause().stop();
        assertEquals(0, ShadowInterstitialAd.loads);
        // Resetting the timestamp once more makes the following stop ask for exactly one load.
        prefs.edit().putLong("MainStopCountUpdateTs", 0).commit();
        main.restart().resume().pause().stop();
        assertEquals(1, ShadowInterstitialAd.loads);

        // a validation whose own hash does not match its data is dropped
        String json = "[{\"product_id\":\"ad_free\",\"order_id\":\"GPA.1\",\"valid_in\":" + Long.MAX_VALUE + ",\"hash\":\"x\"}]";
        // The list-level hash is correct, so the list passes its own check and only the entry's
        // hash decides.
        prefs.edit().putString("InAppPurchase", json).putString("InAppPurchase_hash", HashUtils.hash(json)).commit();
        assertFalse(new AdFreeStatus(main.get(), "InAppPurchase", "ad_free").isAdFree());
        // The bad entry is removed and the stored list is rewritten as "[]".
        assertEquals("[]", prefs.getString("InAppPurchase", null));
    }

    /**
     * The review prompt appears on the tenth start, and choosing later makes an immediate check
     * show no second prompt.
     */
    @Test
    public void reviewIsAskedAfterTenStartsAndLaterRestartsTheWait() throws Exception {
        MainActivity main = AppHost.startToMain().get();
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 3; i++) {
            // Three books are in the diary before the checks.
            DatabaseManager.getInstance(main).addBook(new Book("", "책 " + i, "저자", 0, 0, 0, 0, 0, -1, 0f));
        }
        // Milliseconds in a day, used to date install and last ask.
        long day = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        // Eight starts so far, installed 7 days ago, last asked 5 days ago.
        PrefsHelper.getEditor(main).putLong("ExecutionCount", 8).putLong("InstallTime", now - 7 * day)
                .putLong("LastReviewAskingTime", now - 5 * day).commit();
        // This launch makes nine starts, and the check then shows no dialog.
        AppHost.launch();
        ReviewPrompt.promptReviewIfEligible(main);
        assertSame(whatsNew, ShadowDialog.getLatestDialog());

        AppHost.launch();
        // The second launch brings the count to 10, at which the check shows the review message.
        assertEquals(10, PrefsHelper.getPreferences(main).getLong("ExecutionCount", 0));
        ReviewPrompt.promptReviewIfEligible(main);
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("독서 다이어리가 마음에 드시나요? 리뷰를 남겨 주시면 큰 힘이 됩니다.",
                ((TextView) review.findViewById(android.R.id.message)).getText().toString());
        // The neutral button is later; the next immediate check must show no new dialog.
        review.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        AppHost.idleUntil(() -> !review.isShowing());
        ReviewPrompt.promptReviewIfEligible(main);
        assertSame(review, ShadowDialog.getLatestDialog());
    }
}
