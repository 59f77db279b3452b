/*
 * A task holding the core it was made with; running it only calls the core's
 * notifyExperimentsProcessed.
 */
package com.apptimize;

/**
 * Ends the core's first evaluation: the app hears that the experiments were processed.
 */
class DefaultRefreshTask extends AbstractTask {
    private final ApptimizeCore core;

    DefaultRefreshTask(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        core.notifyExperimentsProcessed();
    }
}
