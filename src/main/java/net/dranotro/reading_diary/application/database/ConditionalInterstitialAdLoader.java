/*
 * Shows an interstitial ad when the app goes to the background after enough counted calls to
 * recordMainStop. A stop is counted only when more than updateDelayMs has passed since the last
 * counted one. The count and its time are saved to shared preferences, so they survive restarts.
 * attach listens for foreground changes. On going to the background with the count at or above the
 * threshold, it loads an ad, shows it once loaded and resets the count.
 */
package net.dranotro.reading_diary.application.database;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.util.Logger;
import app.util.PrefsHelper;
import app.lib.common.util.lifecycle.AppForegroundMonitor;

import java.util.Calendar;

import net.dranotro.reading_diary.R;

public class ConditionalInterstitialAdLoader {

    /**
     * The constructor replaces both defaults with remote config values.
     */
    private int showThreshold = 5;
    private long updateDelayMs = 8000;

    /**
     * stopCount holds the counted stops since the last shown ad. lastStopUpdateTime holds the time
     * in milliseconds of the last counted stop or reset.
     */
    private int stopCount;
    private long lastStopUpdateTime;

    private Activity activity;

    public ConditionalInterstitialAdLoader(Activity activity) {
        this.activity = activity;

        loadRemoteConfig();
        loadStopCount();
    }

    private boolean shouldShowAd() {
        Logger.logDebug("ConditionalInterstitialAdLoader", "isShowingOffset() mInterstitialAdOffset = " + stopCount + ", mInterstitialAdShowOffset = " + showThreshold);
        return stopCount >= showThreshold;
    }

    private boolean isActivityAlive() {
        return activity != null && !activity.isFinishing();
    }

    private void loadStopCount() {
        // Without a live activity, nothing is read, and the count and time keep their initial zero
        // values.
        if (!isActivityAlive()) {
            return;
        }
        SharedPreferences preferences = PrefsHelper.getPreferences(activity);
        this.stopCount = preferences.getInt("MainStopCount", 0);
        this.lastStopUpdateTime = preferences.getLong("MainStopCountUpdateTs", 0);
    }

    private void loadRemoteConfig() {
        this.showThreshold = (int) FirebaseRemoteConfig.getInstance().getLong("interstitial_ad_show_offset");
        this.updateDelayMs = FirebaseRemoteConfig.getInstance().getLong("interstitial_ad_offset_update_delay_ms");
    }

    private void resetStopCount() {
        this.stopCount = 0;
        this.lastStopUpdateTime = Calendar.getInstance().getTimeInMillis();
        saveStopCount();
    }

    private void saveStopCount() {
        // Without a live activity, the new values stay in memory only.
        if (!isActivityAlive()) {
            return;
        }
        SharedPreferences.Editor editor = PrefsHelper.getEditor(activity);
        editor.putInt("MainStopCount", this.stopCount);
        editor.putLong("MainStopCountUpdateTs", this.lastStopUpdateTime);
        editor.apply();
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(
                activity,
                activity.getString(R.string.admob_interstitial_id),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        interstitialAd.show(activity);

                        // The count is reset only after an ad has loaded and been shown. A failed
                        // load leaves the count as it is, so the next move to the background tries
                        // again.
                        resetStopCount();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                });
    }

    /**
     * With updateDelayMs at 8000, stops at 0, 5000 and 9000 ms count only the first and third:
     * 5000 − 0 is not above 8000, while 9000 − 0 is. The saved time advances only on a counted
     * stop.
     */
    public void recordMainStop() {
        long current = Calendar.getInstance().getTimeInMillis();

        if (current - lastStopUpdateTime > this.updateDelayMs) {
            stopCount++;
            lastStopUpdateTime = current;
            saveStopCount();
        }
    }

    /**
     * Does nothing when the activity is gone or finishing. Only the move to the background is
     * acted on.
     */
    public void attach(AppForegroundMonitor monitor) {
        if (!isActivityAlive()) {
            return;
        }

        monitor.setListener(new AppForegroundMonitor.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForegrounded) {
                if (!isForegrounded) { // 백그라운드
                    if (shouldShowAd()) {
                        loadInterstitial();
                    }
                }
            }
        });
    }
}
