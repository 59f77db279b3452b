/*
 * Wraps another task so that running this wrapper hands that task to the dispatcher's runNow
 * instead of calling its run directly.
 */
package com.apptimize;

/**
 * Hands a task to the dispatcher to run once an activity is active.
 */
final class ActiveDispatchTask extends AbstractTask {
    private final ActivityDispatcher dispatcher;
    private final AbstractTask task;

    ActiveDispatchTask(ActivityDispatcher dispatcher, AbstractTask task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        dispatcher.runNow(task);
    }
}
