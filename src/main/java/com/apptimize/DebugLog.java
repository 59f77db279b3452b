/*
 * Static debug state plus a helper that writes messages through Logger under ConfigManager's tag.
 */
package com.apptimize;

/**
 * A debugging aid that shortens the sync's waits and logs each step; off unless set.
 */
final class DebugLog {
    static volatile Object current;
    static volatile int counter;

    private DebugLog() {
    }

    static void log(String message) {
        Logger.debug(ConfigManager.TAG, message);
    }
}
