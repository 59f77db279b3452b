/*
 * Logs the reason at debug level, then asks the core to announce that experiments were processed;
 * the reason is used only in the log.
 */
package com.apptimize;

/**
 * Ends an evaluation made for a reason: the app hears that the experiments were processed.
 */
class ReasonRefreshTask extends AbstractTask {
    private final ApptimizeCore core;
    private final String reason;

    ReasonRefreshTask(ApptimizeCore core, String reason) {
        this.core = core;
        this.reason = reason;
    }

    @Override
    public void run() {
        Logger.debug(ApptimizeCore.TAG, "Experiments evaluated again: " + reason);
        core.notifyExperimentsProcessed();
    }
}
