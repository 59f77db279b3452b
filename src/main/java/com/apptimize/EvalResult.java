/*
 * Parses a results object into a list of serializers, one per element of its entries array. Each
 * serializer reads its entry on demand: snapshots and events are the entry's own arrays, and a
 * timestamp exists only when the entry has that key. A missing entries array raises
 * ResultParseException, and an element that isn't an object makes getJSONObject throw
 * JSONException.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results the dashboard sets for a preview: entries, each stamped, with the snapshots and events to echo back.
 */
final class EvalResult {
    private static final String ENTRIES = "entries";
    private static final String TIMESTAMP = "timestamp";
    private static final String SNAPSHOTS = "snapshots";
    private static final String EVENTS = "events";

    private final List<EventSerializer> entries;

    private EvalResult(List<EventSerializer> entries) {
        this.entries = entries;
    }

    static EvalResult fromJson(JSONObject json, SettingsProvider settingsProvider)
            throws ResultParseException, JSONException {
        JSONArray array = json.optJSONArray(ENTRIES);
        if (array == null) {
            throw new ResultParseException("Results without entries");
        }
        List<EventSerializer> entries = new ArrayList<EventSerializer>();
        for (int i = 0; i < array.length(); i++) {
            // Final so the anonymous serializer below can capture this element.
            final JSONObject entry = array.getJSONObject(i);
            entries.add(new EventSerializer() {
                @Override
                public JSONArray serializeSnapshots(EvalContext evalContext) {
                    return entry.optJSONArray(SNAPSHOTS);
                }

                @Override
                public Long getTimestamp() {
                    // An absent key gives null, {"timestamp": 1500} gives 1500, and a value
                    // org.json can't read as a number gives 0.
                    return entry.has(TIMESTAMP) ? entry.optLong(TIMESTAMP) : null;
                }

                @Override
                public JSONArray serializeEvents(EvalContext evalContext) {
                    return entry.optJSONArray(EVENTS);
                }
            });
        }
        return new EvalResult(entries);
    }

    List<EventSerializer> getEntries() {
        return entries;
    }
}
