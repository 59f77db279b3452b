/*
 * Calls the ActivityTracker's onForeground when run, and nothing else.
 */
package com.apptimize;

class RunTask extends AbstractTask {
    final ActivityTracker owner;

    RunTask(ActivityTracker tracker) {
        this.owner = tracker;
    }

    @Override
    public void run(){
        this.owner.onForeground();
    }
}
