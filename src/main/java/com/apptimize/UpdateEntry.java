/*
 * A JSONObject filled in its constructor: the timestamp, plus snapshots and events serialized by
 * the entry for the context, then the context's user, device, app version, attributes, environment
 * and origin name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One result entry sent back to the dashboard with the session it was taken in.
 */
class UpdateEntry extends JSONObject {
    UpdateEntry(EventQueue queue, Long timestamp, EventSerializer entry, EvalContext context) throws JSONException {
        put("timestamp", timestamp);
        put("snapshots", entry.serializeSnapshots(context));
        put("events", entry.serializeEvents(context));
        // With org.json, putting a null value removes the key, so a null user, device, app version
        // or environment leaves its key out.
        put("userId", context.userId);
        put("deviceId", context.deviceId);
        put("appVersion", context.appVersion);
        put("attributes", new JSONObject(context.attributes));
        put("environment", context.environment);
        put("origin", context.origin.name());
    }
}
