/*
 * Runs two steps in order on the calling thread: the core applies the config with the changed
 * flag, then the follow-up task runs. If applying the config throws, the follow-up task is
 * skipped.
 */
package com.apptimize;

/**
 * After an evaluation: applies the results state (recording the enrollments again when the attributes
 * changed), then runs the evaluation's own ending.
 */
class RefreshResultTask extends AbstractTask {
    private final ApptimizeCore core;
    private final boolean changed;
    private final ServerConfig state;
    private final AbstractTask then;

    RefreshResultTask(ApptimizeCore core, boolean changed, ServerConfig state, AbstractTask then) {
        this.core = core;
        this.changed = changed;
        this.state = state;
        this.then = then;
    }

    @Override
    public void run() {
        core.applyConfig(changed, state);
        then.run();
    }
}
