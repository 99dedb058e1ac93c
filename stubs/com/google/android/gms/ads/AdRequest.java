/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads), which is not available
 * here, nor is its ad service. A request carries nothing; AdView and InterstitialAd take it.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
