package com.apptimize;

/**
 * Runs the SDK's tasks so that what one throws is logged and goes no further.
 */
class TaskExecutor {
    private final Threads threads;

    TaskExecutor(Threads threads) {
        this.threads = threads;
    }

    void execute(AbstractTask task) {
        threads.submit(task);
    }

    static void run(String tag, Runnable task) {
        runWithMessage(tag, task, "A task failed");
    }

    static void execute(String tag, Runnable task) {
        run(tag, task);
    }

    static void runWithMessage(String tag, Runnable task, String message) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.error(tag, message, e);
        }
    }
}
