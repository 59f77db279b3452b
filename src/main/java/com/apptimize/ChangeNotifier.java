/*
 * When run, posts an internal-error report of the form "Frozen thread <event>: <description>".
 */
package com.apptimize;

/**
 * Reports a frozen thread the sync found.
 */
final class ChangeNotifier extends AbstractTask {
    private final String event;
    private final String description;

    ChangeNotifier(ConfigSyncThread thread, String event, String description) {
        this.event = event;
        this.description = description;
    }

    @Override
    public void run() {
        // The running ConfigManager is read when the task runs, not when it is made. If none has
        // started, the report is dropped.
        ConfigManager manager = ConfigManager.sdkConfig;
        if (manager != null) {
            manager.getContext().report(EventType.INTERNAL_ERROR, "Frozen thread " + event + ": " + description);
        }
    }
}
