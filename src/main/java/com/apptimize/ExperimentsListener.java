/*
 * Two callbacks: a new server config, and a state change given the old and new snapshots plus its
 * origin.
 */
package com.apptimize;

/**
 * Hears the experiments manager's changes: new results to keep, and a new experiment state.
 */
interface ExperimentsListener {
    void onConfigChanged(ServerConfig config);

    void onStateChanged(ExperimentSnapshot oldState, ExperimentSnapshot newState, ChangeOrigin origin);
}
