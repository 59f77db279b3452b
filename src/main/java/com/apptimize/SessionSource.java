/*
 * Gathers the wall clock, posting to threads, delayed-task creation and a settings map behind one
 * object; the settings are copied once and never change after that.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's clock, its scheduling of session work, and the settings it runs with.
 */
class SessionSource {
    private final Map<String, Object> settings;

    SessionSource(Map<String, Object> settings) {
        // Copied and wrapped unmodifiable, so current() always returns the same unchanging view,
        // whatever the caller later does to its own map.
        this.settings = Collections.unmodifiableMap(new HashMap<String, Object>(settings));
    }

    long currentTime() {
        // Gives wall-clock milliseconds since the epoch, which can jump when the device clock is
        // changed.
        return System.currentTimeMillis();
    }

    void post(Threads threads, AbstractTask task) {
        // The task is submitted as it is; threads decides which thread runs it.
        threads.submit(task);
    }

    // A task run on the main thread, now or after a delay.
    DelayedTask createTask(AbstractTask task) {
        return new DelayedTask(task);
    }

    Map<String, Object> current() {
        return settings;
    }
}
