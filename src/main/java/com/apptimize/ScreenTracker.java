/*
 * Logs at debug level the numeric or text id of each applied change, each tracked component and
 * each popup description, keeping no state of its own.
 */
package com.apptimize;

/**
 * Notes the ids of the changes and actions that a screen applied.
 */
class ScreenTracker {
    static final String TAG = ScreenTracker.class.getSimpleName();

    void setNumericId(long id) {
        Logger.debug(TAG, "Applied " + id);
    }

    void setTextId(String id) {
        Logger.debug(TAG, "Applied " + id);
    }

    void track(Object component) {
        Logger.debug(TAG, "Tracking " + component);
    }

    // A popup's description, for the dashboard.
    void report(org.json.JSONObject description) {
        Logger.debug(TAG, "Popup " + description);
    }
}
