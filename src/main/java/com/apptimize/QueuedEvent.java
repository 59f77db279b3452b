/*
 * Holds an event's JSON as given; fromJson and toJson pass the same object through, so a change
 * made through either one shows in both.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * An analytics event waiting to be sent.
 */
class QueuedEvent {
    private final JSONObject json;

    QueuedEvent(JSONObject json) {
        this.json = json;
    }

    static QueuedEvent fromJson(JSONObject json) {
        return new QueuedEvent(json);
    }

    JSONObject toJson() {
        return json;
    }
}
