/*
 * Fans each Application lifecycle callback out to every listener the tracker holds, in the list's
 * iteration order. The Bundle arguments are dropped, so listeners see only the activity. Listeners
 * hear nothing until an instance is registered on the Application, for example through
 * AppHooks.registerCallbacks.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The SDK's activity lifecycle callbacks on the Application: each step goes to the tracker's listeners.
 */
final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    private final LifecycleTracker tracker;

    ActivityCallbacks(LifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The tracker's listener list is read again on each callback, so a listener added later
        // hears the next step of every activity.
        for (ActivityLifecycleListener listener : tracker.listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleListener listener : tracker.listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleListener listener : tracker.listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleListener listener : tracker.listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleListener listener : tracker.listeners) {
            listener.onActivityStopped(activity);
        }
    }

    /**
     * Saving instance state is not passed on, because ActivityLifecycleListener has no step for
     * it.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleListener listener : tracker.listeners) {
            listener.onActivityDestroyed(activity);
        }
    }
}
