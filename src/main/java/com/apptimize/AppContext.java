/*
 * Every report ends up as a log line. postEvent passes its map to report, and report logs a
 * warning made of the type and the detail, wrapping an exception as ErrorDetails first.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

/**
 * Where the SDK reports its own diagnostics (errors, device listings, class and certificate problems):
 * each report goes to the log.
 */
class AppContext {
    private static final String TAG = AppContext.class.getSimpleName();

    void report(EventType type, Object detail) {
        // Only Exception details are wrapped. Any other object is logged through its string form,
        // and a null detail appears as "null".
        Object data = detail instanceof Exception ? new ErrorDetails(this, (Exception) detail) : detail;
        Logger.warn(TAG, type + ": " + data);
    }

    void postEvent(EventType type) {
        postEvent(type, Collections.<String, Object>emptyMap());
    }

    void postEvent(EventType type, Map<String, Object> data) {
        report(type, data);
    }

    void logError(String tag, String message, String detail) {
        // The detail is appended to the message with no separator.
        Logger.error(tag, message + detail);
    }

    void logMessage(String message) {
        Logger.info(TAG, message);
    }
}
