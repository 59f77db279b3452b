/*
 * When run, asks the current manager's EnvHost for an upload; if no manager is set, it does
 * nothing.
 */
package com.apptimize;

/**
 * Uploads the SDK's results and events now.
 */
final class DispatchTask extends AbstractTask {

    DispatchTask(ScheduleDispatchTask owner) {
    }

    @Override
    public void run() {
        ApptimizeManager manager = Apptimize.instance;
        if (manager != null) {
            manager.getDataStore().envHost.triggerUpload();
        }
    }
}
