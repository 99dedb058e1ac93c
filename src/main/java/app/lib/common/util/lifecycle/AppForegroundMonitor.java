package app.lib.common.util.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells its listener when the app goes to the background (none of its activities is started any
 * more) and when it comes back. It watches the app's activities from its creation on; an activity
 * that was already started then is not counted. A stop for a configuration change (rotation) is
 * not a move to the background. Made with an activity, it stops watching when that activity is
 * destroyed.
 */
public class AppForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForegrounded);
    }

    private Context owner;
    /**
     * Activities started and not yet stopped. It is a set, so a repeated start of the same
     * activity counts once.
     */
    private Set<Activity> startedActivities = new HashSet<>();
    private ForegroundListener listener;

    public AppForegroundMonitor(Context context) {
        this.owner = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    /**
     * Replaces the listener set before.
     */
    public void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    private void notifyForegroundChanged(boolean isForegrounded) {
        if (listener != null) {
            listener.onForegroundChanged(isForegrounded);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // This is read before adding, so only the step from no started activity to one reports the
        // foreground.
        boolean wasBackground = startedActivities.isEmpty();
        startedActivities.add(activity);
        if (wasBackground) {
            notifyForegroundChanged(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before this monitor existed was never counted, so its stop must not
        // report the background.
        if (!startedActivities.remove(activity)) {
            return;
        }
        // isChangingConfigurations is true while the activity is being recreated, so the brief
        // empty set then is not reported.
        if (startedActivities.isEmpty() && !activity.isChangingConfigurations()) {
            notifyForegroundChanged(false);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the owning activity ends the watch. A monitor made with a non-activity context
        // stays registered.
        if (activity == owner) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
