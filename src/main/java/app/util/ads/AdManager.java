package app.util.ads;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The banner: loaded and shown unless the status says ad-free, in which case it is hidden.
 */
public class AdManager {

    private AdView adView;
    private AdFreeStatus status;

    public AdManager(AdView adView, AdFreeStatus status) {
        this.adView = adView;
        this.status = status;
    }

    public void load() {
        if (status.isAdFree()) {
            adView.setVisibility(View.GONE);
            return;
        }
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Called from the screen's onResume: the banner goes away once the ad-free product has been
     * bought, for example in the store.
     */
    public void resume() {
        // This only hides the banner. A banner hidden by load is never made visible here; only
        // load does that.
        if (status.isAdFree()) {
            adView.setVisibility(View.GONE);
        }
    }
}
