/*
 * Holds a mode flag and posts an ApplyModeTask that reads the flag through this task.
 */
package com.apptimize;

final class SetModeTask extends AbstractTask {
    final boolean mode;

    SetModeTask(boolean mode) {
        this.mode = mode;
    }

    public void run() {
        EventDispatcher.post(new ApplyModeTask(this));
    }
}
