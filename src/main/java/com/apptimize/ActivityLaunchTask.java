/*
 * Deferred activity handling: when run, it passes the stored listener and activity to
 * LoadListener.handleActivity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLaunchTask extends AbstractTask {

    final LoadListener loadListener;
    final Activity activity;

    ActivityLaunchTask(LoadListener loadListener_, Activity activity_) {
        loadListener = loadListener_;
        activity = activity_;
    }

    @Override
    public void run() {
        LoadListener.handleActivity(loadListener, activity);
    }
}
