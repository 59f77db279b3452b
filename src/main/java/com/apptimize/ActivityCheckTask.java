/*
 * Holds an activity and the dispatcher expected to show it; running it sends a new
 * ExpectedActivityTask built from this task to TaskExecutor under the dispatcher's tag.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCheckTask extends AbstractTask {

    final Activity expectedActivity;
    final ActivityDispatcher dispatcher;

    ActivityCheckTask(ActivityDispatcher activityTaskDispatcher, Activity activity) {
        dispatcher = activityTaskDispatcher;
        expectedActivity = activity;
    }

    @Override
    public void run() {
        TaskExecutor.run(ActivityDispatcher.TAG, new ExpectedActivityTask(this));
    }
}
