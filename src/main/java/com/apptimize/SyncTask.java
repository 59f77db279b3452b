/*
 * Holds either a manager or a core, depending on the constructor used. run uploads the core's
 * events when a core is set, and otherwise calls the manager's syncIfNeeded.
 */
package com.apptimize;

/**
 * For the experiments manager: keeps a preview's session in step; for the core: uploads its results.
 */
class SyncTask extends AbstractTask {
    private final ExperimentsManager manager;
    private final ApptimizeCore core;

    SyncTask(ExperimentsManager manager) {
        this.manager = manager;
        this.core = null;
    }

    SyncTask(ApptimizeCore core) {
        this.manager = null;
        this.core = core;
    }

    @Override
    public void run() {
        if (core != null) {
            core.uploadEvents();
        } else {
            manager.syncIfNeeded();
        }
    }
}
