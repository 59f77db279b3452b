/*
 * A task that logs that there was no run to process, then runs the callback directly on the same
 * thread when one was given.
 */
package com.apptimize;

/**
 * Ends an evaluation that had no run to process.
 */
class FinishTask extends AbstractTask {
    private final AbstractTask callback;

    FinishTask(ExperimentsManager manager, AbstractTask callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Logger.verbose(ExperimentsManager.TAG, "No run to process");
        if (callback != null) {
            callback.run();
        }
    }
}
