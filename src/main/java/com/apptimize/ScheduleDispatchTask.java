/*
 * Passes itself to EventDispatcher.runSync wrapped in a new DispatchTask.
 */
package com.apptimize;

final class ScheduleDispatchTask extends AbstractTask {
    ScheduleDispatchTask(){
        super();
    }

    public void run(){
        EventDispatcher.runSync(new DispatchTask(this));
    }
}
