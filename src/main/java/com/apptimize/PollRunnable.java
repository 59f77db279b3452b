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
        ConfigSyncThread._access$102(thread, ConfigSyncThread._access$100(thread) + 1);
    }
}
