package com.apptimize;

final class SetOfflineTask extends AbstractTask {
    final boolean offline;

    SetOfflineTask(boolean offline) {
        this.offline = offline;
    }

    public void run() {
        EventDispatcher.post2(new SetOfflineModeTask(this));
    }
}
