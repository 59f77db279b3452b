/*
 * An activity task that, when run, hands the activity straight to its load listener's
 * handleActivity callback.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends NamedComponent {
    final LoadListener listener;

    ActivityResumeTask(LoadListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void run(Activity activity) {
        listener.handleActivity(activity);
    }

}
