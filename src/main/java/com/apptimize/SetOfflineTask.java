/*
 * Holds the requested offline flag and posts a SetOfflineModeTask that applies it.
 */
package com.apptimize;

final class SetOfflineTask extends AbstractTask {
    final boolean offline;

    SetOfflineTask(boolean offline) {
        this.offline = offline;
    }

    public void run() {
        EventDispatcher.post(new SetOfflineModeTask(this));
    }
}
