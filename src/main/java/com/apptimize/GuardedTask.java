/*
 * A task that, when run, hands its wrapped task to the dispatcher's runGuarded, which decides how
 * and where the task runs.
 */
package com.apptimize;

/**
 * Runs a task on a view's thread as the dispatcher's guarded work.
 */
final class GuardedTask extends AbstractTask {
    private final ActivityDispatcher dispatcher;
    private final AbstractTask task;

    GuardedTask(ActivityDispatcher dispatcher, AbstractTask task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        dispatcher.runGuarded(task);
    }
}
