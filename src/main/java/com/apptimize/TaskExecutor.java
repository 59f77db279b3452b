/*
 * execute wraps a task twice and sends it to the given Threads executor. The static run helpers
 * call work directly and log what it throws; the Callable form turns a failure into a default
 * result or, if asked, an IllegalStateException.
 */
package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Runs the SDK's tasks so that what one throws is logged and goes no further.
 */
class TaskExecutor {
    private final Threads threads;
    volatile Thread runningThread;

    TaskExecutor(Threads threads) {
        this.threads = threads;
    }

    void execute(AbstractTask task) {
        threads.submit(new SynchronizedRunTask(new WrappedRunTask(this, task)));
    }

    static void run(String tag, Runnable task) {
        runWithMessage(tag, task, "A task failed");
    }

    // Runs the call; its result, or the default when it throws (then passed on if asked).
    static Object run(String tag, Object defaultResult, Callable<Object> call, boolean rethrow) {
        try {
            return call.call();
        } catch (Exception e) {
            Logger.error(tag, "A call failed", e);
            if (rethrow) {
                throw new IllegalStateException(e);
            }
            return defaultResult;
        }
    }

    static void runWithMessage(String tag, Runnable task, String message) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.error(tag, message, e);
        }
    }
}
