/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads), which is not available here,
 * nor is its ad service. A plain view for layouts (<com.google.android.gms.ads.AdView>; ad
 * attributes are not read): loadAd records the request and no ad is shown, so the view takes no
 * room unless the layout gives it a size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest lastAdRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // Records only: no ad is fetched or shown, unlike the real view.
        lastAdRequest = adRequest;
    }

    /**
     * For tests: the request of the last loadAd, or null when no banner was asked for.
     */
    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
