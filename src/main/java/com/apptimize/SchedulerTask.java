/*
 * When run, it builds a new ActivityResumeTask for the stored listener and passes it to the
 * dispatcher's runWithActivity.
 */
package com.apptimize;

class SchedulerTask extends AbstractTask {

    final LoadListener loadListener;
    final ActivityDispatcher scheduler;

    SchedulerTask(LoadListener listener, ActivityDispatcher dispatcher) {
        loadListener = listener;
        scheduler = dispatcher;
    }

    @Override
    public void run() {
        scheduler.runWithActivity(new ActivityResumeTask(loadListener));
    }
}
