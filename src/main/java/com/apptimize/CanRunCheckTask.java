package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks if the Apptimize SDK is in a state where actions should be run.
 */
 final class CanRunCheckTask extends AbstractTask {
    final AtomicBoolean returnValue;

    CanRunCheckTask(AtomicBoolean returnValue) {
        this.returnValue = returnValue;
    }

    public void run() {
        if (!HookRegistry.isEnabled()
                || Apptimize.callGuard != null && !Apptimize.callGuard.canSend()
                || HookRegistry.needsInit()) {
            returnValue.set(false);
        }
    }
}
