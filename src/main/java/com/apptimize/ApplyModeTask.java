/*
 * Reads the mode from its SetModeTask when the task runs, not when it is built, and passes it to
 * EventDispatcher.selectMode.
 */
package com.apptimize;

/**
 * Sets how the dispatcher runs what it is handed.
 */
final class ApplyModeTask extends AbstractTask {
    private final SetModeTask owner;

    ApplyModeTask(SetModeTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        EventDispatcher.selectMode(owner.mode);
    }
}
