/*
 * Static helpers that send messages to the verbose log only while the config flag is set;
 * traceWithValue appends the value's string form.
 */
package com.apptimize;

/**
 * Trace lines of the SDK's work; written only while {@link Config#tracingEnabled} is set.
 */
final class TraceLog {
    private static final String TAG = TraceLog.class.getSimpleName();

    private TraceLog() {
    }

    static void trace(String message) {
        if (Config.tracingEnabled) {
            Logger.verbose(TAG, message);
        }
    }

    static void traceWithValue(String message, Object value) {
        // The concatenation runs before the flag is checked.
        trace(message + value);
    }
}
