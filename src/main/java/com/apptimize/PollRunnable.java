/*
 * Each run raises the given config sync thread's counter by one, reading and writing it through
 * ConfigSyncThread's static accessors.
 */
package com.apptimize;

/**
 * Counts a tick of the main thread.
 */
final class PollRunnable extends AbstractTask {
    private final ConfigSyncThread thread;

    PollRunnable(ConfigSyncThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        ConfigSyncThread.setConfigVersion(thread, ConfigSyncThread.configVersionOf(thread) + 1);
    }
}
