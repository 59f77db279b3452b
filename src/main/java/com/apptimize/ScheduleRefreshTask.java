package com.apptimize;

/**
 * Hands a refresh task to the dispatcher.
 */
final class ScheduleRefreshTask extends AbstractTask {
    ScheduleRefreshTask(){
        super();
    }

    public void run(){
        EventDispatcher.runSync(new RefreshTask(this));
    }
}
