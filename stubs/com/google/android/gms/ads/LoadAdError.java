/*
 * Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads), which is not available
 * here: why an ad did not load (here always: there is no ad).
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
