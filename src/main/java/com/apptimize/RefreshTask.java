/*
 * Asks the shared resource loader for an update, and does nothing when no loader is set yet.
 */
package com.apptimize;

/**
 * Fetches the config again.
 */
final class RefreshTask extends AbstractTask {

    RefreshTask(ScheduleRefreshTask owner) {
    }

    @Override
    public void run() {
        ResourceLoader loader = Apptimize.resourceLoader;
        if (loader != null) {
            loader.requestUpdate();
        }
    }
}
