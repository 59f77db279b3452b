/*
 * Each run raises the thread's config state by one through ConfigSyncThread's static accessors,
 * then asks the shared resource loader for an update if one is set.
 */
package com.apptimize;

/**
 * Counts a tick of the SDK's dispatcher thread, and fetches the config again.
 */
final class SyncRunnable extends AbstractTask {
    private final ConfigSyncThread thread;

    SyncRunnable(ConfigSyncThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        ConfigSyncThread.setConfigState(thread, ConfigSyncThread.configStateOf(thread) + 1);
        ResourceLoader loader = Apptimize.resourceLoader;
        if (loader != null) {
            loader.requestUpdate();
        }
    }
}
