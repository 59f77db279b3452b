/*
 * Adapts the lifecycle listener interface to the activity tracker. Start and stop pass straight
 * through, while resume and pause add the activity to and remove it from the tracker's resumed
 * activities. Created and destroyed keep the interface's empty defaults.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hands the app's activity steps to the activity tracker: started, resumed, paused and stopped.
 */
final class ActivityEventHandler implements ActivityLifecycleListener {
    private final ActivityTracker tracker;

    ActivityEventHandler(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.addResumedActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.removeResumedActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.onActivityStopped(activity);
    }
}
