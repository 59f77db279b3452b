/*
 * started stores the current time in a volatile static field and logs it at debug level.
 */
package com.apptimize;

/**
 * Notes when the dashboard asks for the queued events.
 */
final class UploadMonitor {
    private static volatile long startedAt;

    private UploadMonitor() {
    }

    static void started() {
        startedAt = System.currentTimeMillis();
        Logger.debug(EventQueue.TAG, "Uploading to the dashboard since " + startedAt);
    }
}
