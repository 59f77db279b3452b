/*
 * Forwards experiments-manager callbacks to ApptimizeCore. Each config goes to updateConfig with a
 * flag that is true only for the first one, and each state change goes to reconcileSnapshots with
 * both snapshots.
 */
package com.apptimize;

/**
 * Hands the experiments manager's changes to the core: new results to keep (the first ones start the
 * session), and a new experiment state whose enrollment changes the app hears of.
 */
class SyncListener implements ExperimentsListener {
    private final ApptimizeCore core;
    private boolean started;

    SyncListener(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public void onConfigChanged(ServerConfig config) {
        boolean isInit;
        // Reading and setting the flag under one lock lets only one caller see isInit true, even
        // when configs arrive on several threads.
        synchronized (this) {
            isInit = !started;
            started = true;
        }
        core.updateConfig(isInit, config);
    }

    @Override
    public void onStateChanged(ExperimentSnapshot oldState, ExperimentSnapshot newState, ChangeOrigin origin) {
        core.reconcileSnapshots(oldState, newState);
    }
}
