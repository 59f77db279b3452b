/*
 * Carries one run's results to the experiments manager. Under the manager's lock, it stores the
 * run's state and processes it only if no newer run is active. The callback always runs afterward,
 * even when the run is skipped or processing throws.
 */
package com.apptimize;

import java.util.Set;

/**
 * Stores a changed session and processes its run, unless a newer run is stored meanwhile.
 */
class ProcessRunTask extends AbstractTask {
    private final ExperimentsManager manager;
    private final int runId;
    private final StoredState state;
    private final ExperimentRun run;
    private final ServerConfig serverConfig;
    private final Set<Long> newIds;
    private final ConfigSnapshot snapshot;
    private final AbstractTask callback;

    ProcessRunTask(ExperimentsManager manager, int runId, StoredState state, ExperimentRun run,
                   ServerConfig serverConfig, Set<Long> newIds, ConfigSnapshot snapshot, AbstractTask callback) {
        this.manager = manager;
        this.runId = runId;
        this.state = state;
        this.run = run;
        this.serverConfig = serverConfig;
        this.newIds = newIds;
        this.snapshot = snapshot;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Locking the manager makes the check and the store one step, so two tasks can't both
            // pass the check and then store out of order.
            synchronized (manager) {
                StoredState current = manager.getActiveSessionState();
                // For example, with run 7 active, a task for run 7 or 8 proceeds and one for run 6
                // is dropped; with no active session, it always proceeds.
                if (current == null || current.getRun().getRunId() <= runId) {
                    manager.activeSession.setState(state);
                    manager.processRun(run, serverConfig, state, newIds, snapshot);
                }
            }
        } finally {
            // finally ensures the callback runs even when processRun throws.
            if (callback != null) {
                callback.run();
            }
        }
    }
}
