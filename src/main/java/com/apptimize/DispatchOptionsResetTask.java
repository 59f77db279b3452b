/*
 * Carries an options object and an update reason; on run it passes itself, wrapped in an
 * OptionsResetTask, to EventDispatcher.runSync.
 */
package com.apptimize;

final class DispatchOptionsResetTask extends AbstractTask {
    final ApptimizeOptions options;
    final UpdateReason reason;

    DispatchOptionsResetTask(ApptimizeOptions apptimizeOptions, UpdateReason updateReason) {
        this.options = apptimizeOptions;
        this.reason = updateReason;
    }

    public void run() {
        EventDispatcher.runSync(new OptionsResetTask(this));
    }
}
