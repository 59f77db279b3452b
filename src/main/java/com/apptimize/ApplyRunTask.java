/*
 * Serves two callers with one task. The core constructor sets only the core, the run's attribute
 * hash, the user id and the tentative flag. The manager constructor sets the manager-side fields
 * and leaves core null. run() chooses its path by whether core is set.
 */
package com.apptimize;

import java.util.Set;

/**
 * Applies a run: for the experiments manager, once its handlers are told of the run; for the core, on its
 * serial thread.
 */
class ApplyRunTask extends AbstractTask {
    private final ExperimentsManager manager;
    private final ApptimizeCore core;
    private final Payload run;
    private final ServerConfig serverConfig;
    private final StoredState state;
    private final Set<Long> newIds;
    private final ConfigSnapshot snapshot;
    private final AbstractTask callback;
    private final String attributesHash;
    private final String userId;
    private final boolean tentative;

    /**
     * In the manager form, the manager decides whether to apply the run using the server config,
     * stored state, new ids and snapshot. The callback may be null.
     */
    ApplyRunTask(ExperimentsManager manager, Payload run, ServerConfig serverConfig, StoredState state,
                 Set<Long> newIds, ConfigSnapshot snapshot, AbstractTask callback) {
        this(manager, null, run, serverConfig, state, newIds, snapshot, callback, null, null, false);
    }

    ApplyRunTask(ApptimizeCore core, ExperimentRun run, String attributesHash, String userId, boolean tentative) {
        this(null, core, run, null, null, null, null, null, attributesHash, userId, tentative);
    }

    private ApplyRunTask(ExperimentsManager manager, ApptimizeCore core, Payload run, ServerConfig serverConfig,
                         StoredState state, Set<Long> newIds, ConfigSnapshot snapshot, AbstractTask callback,
                         String attributesHash, String userId, boolean tentative) {
        this.manager = manager;
        this.core = core;
        this.run = run;
        this.serverConfig = serverConfig;
        this.state = state;
        this.newIds = newIds;
        this.snapshot = snapshot;
        this.callback = callback;
        this.attributesHash = attributesHash;
        this.userId = userId;
        this.tentative = tentative;
    }

    @Override
    public void run() {
        // On the core path the run was built as an ExperimentRun, so the cast holds. No callback
        // is ever set on this path, so nothing runs after applyRun.
        if (core != null) {
            core.applyRun((ExperimentRun) run, attributesHash, userId, tentative);
            return;
        }
        // The finally block runs the callback even when applyRunIfNewer throws, so whatever waits
        // on the callback still goes on. The exception then continues out of run().
        try {
            manager.applyRunIfNewer(run, serverConfig, state, newIds, snapshot);
        } finally {
            if (callback != null) {
                callback.run();
            }
        }
    }
}
