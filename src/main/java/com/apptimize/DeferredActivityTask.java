/*
 * When run, replays created, started and resumed, in the platform's own order, for one activity to
 * the given callbacks.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Tells the callbacks of an activity that was already in front when the tracker came.
 */
final class DeferredActivityTask extends AbstractTask {
    private final ActivityCallbacks callbacks;
    private final Activity activity;

    DeferredActivityTask(LifecycleTracker tracker, ActivityCallbacks callbacks, Activity activity) {
        this.callbacks = callbacks;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null bundle is what the platform passes for an activity created without saved state.
        callbacks.onActivityCreated(activity, null);
        callbacks.onActivityStarted(activity);
        callbacks.onActivityResumed(activity);
    }
}
