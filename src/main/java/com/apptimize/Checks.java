/*
 * Each method reads the flag on every call, so switching it at run time takes effect on the next
 * call.
 */
package com.apptimize;

/**
 * Debug checks and trace points; they log only while {@link Config#checksEnabled} is set.
 */
final class Checks {
    private static final String TAG = Checks.class.getSimpleName();

    private Checks() {
    }

    static void trace(String message) {
        if (Config.checksEnabled) {
            Logger.verbose(TAG, message);
        }
    }

    static void traceWith(String message, Object value) {
        // The message and value are joined before trace checks the flag, so the value's toString
        // runs even while checks are off.
        trace(message + value);
    }

    static void expectNotNull(String message, Object value) {
        if (Config.checksEnabled && value == null) {
            Logger.warn(TAG, message);
        }
    }
}
