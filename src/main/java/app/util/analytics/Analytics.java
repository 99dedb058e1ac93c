package app.util.analytics;

import android.app.Activity;

import app.util.Logger;

/**
 * Records screens, events and shares. There is no analytics service in this app, so each record
 * goes to the log under the tag "Analytics".
 */
public class Analytics {

    private static Analytics instance;

    private Analytics() {
    }

    /**
     * Synchronized so two threads asking first at the same moment cannot make two instances. Once
     * made, the instance lives as long as the process.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackScreen(Activity activity, String screenName) {
        Logger.logDebug("Analytics", "screen: " + screenName);
    }

    public void logEvent(String category, String action) {
        Logger.logDebug("Analytics", "event: " + category + " / " + action);
    }

    /**
     * The label is concatenated as it is, so a null label is logged as the text "null".
     */
    public void logEvent(String category, String action, String label) {
        Logger.logDebug("Analytics", "event: " + category + " / " + action + " / " + label);
    }

    /**
     * shareType names what was shared, packageName the app it went to.
     */
    public void logShare(String shareType, String packageName) {
        Logger.logDebug("Analytics", "share: " + shareType + " / " + packageName);
    }
}
