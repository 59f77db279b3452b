/*
 * Pairs a runnable with the executor it was handed to, holding both unchanged.
 */
package com.apptimize;

/**
 * A task handed to a task executor, with the executor that runs it.
 */
class WrappedRunTask {
    final TaskExecutor outer;
    final Runnable runnable;

    WrappedRunTask(TaskExecutor outer, Runnable runnable) {
        this.outer = outer;
        this.runnable = runnable;
    }
}
