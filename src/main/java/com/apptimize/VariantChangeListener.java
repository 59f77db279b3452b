/*
 * A task that asks the core to refresh, passing a fixed reason string.
 */
package com.apptimize;

/**
 * Evaluates the experiments again when the known variants change.
 */
class VariantChangeListener extends AbstractTask {
    private final ApptimizeCore core;

    VariantChangeListener(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        core.refreshWith("variants changed");
    }
}
