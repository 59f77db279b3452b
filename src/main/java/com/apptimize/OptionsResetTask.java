/*
 * Logs the owner's reason, then replaces the shared static options with the owner's options, so
 * later reads see the new set.
 */
package com.apptimize;

/**
 * Makes new options the SDK's own.
 */
final class OptionsResetTask extends AbstractTask {
    private final DispatchOptionsResetTask owner;

    OptionsResetTask(DispatchOptionsResetTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.info(Apptimize.logTag, "Options changed: " + owner.reason);
        Apptimize.options = owner.options;
    }
}
