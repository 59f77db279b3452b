/*
 * Copies a builder's fields into an immutable event and writes them as JSON. toJson first puts the
 * common fields, then calls the subclass's writeFields, and last hands the finished object to
 * handleJson before it is returned. The static getters read the same keys back from a stored
 * object, so the key names here must stay the same as those the stored events were written with.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded event: its kind, the session it belongs to, its place in the event sequence and its times;
 * each kind adds its own fields.
 */
abstract class BaseEvent {
    static boolean fallThrough;

    private static final String KIND = "kind";
    private static final String LABEL = "label";
    private static final String OFFSET = "offset";
    private static final String LAST_TIME = "lastTime";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String SEQUENCE = "sequence";
    private static final String CONFIG = "config";

    /**
     * The ClientSettings the builder was made with; its name is written under "kind".
     */
    private final ClientSettings kind;
    private final String label;
    private final long offset;
    private final long lastTime;
    private final long startTime;
    private final long endTime;
    private final long sequence;
    private final Map<String, Object> config;

    protected BaseEvent(RequestBuilder<?, ?> builder) {
        kind = builder.getSettings();
        label = builder.getLabel();
        offset = builder.getOffset();
        lastTime = builder.getLastTime();
        startTime = builder.getStartTime();
        endTime = builder.getEndTime();
        sequence = builder.getSequence();
        // A builder with no attributes gets an empty map, so toJson always writes a "config"
        // object.
        config = builder.getAttributes() == null ? Collections.<String, Object>emptyMap() : builder.getAttributes();
    }

    protected void writeFields(JSONObject writer) throws JSONException {
    }

    protected void writeExtras(JSONObject writer) throws JSONException {
    }

    // Last look at the event's JSON before it is stored.
    protected void handleJson(JSONObject result) {
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KIND, kind.getName());
        // A plain null would leave the key out under org.json, while JSONObject.NULL keeps "label"
        // present; getLabel reads both cases back as null.
        json.put(LABEL, label == null ? JSONObject.NULL : label);
        json.put(OFFSET, offset);
        json.put(LAST_TIME, lastTime);
        json.put(START_TIME, startTime);
        json.put(END_TIME, endTime);
        json.put(SEQUENCE, sequence);
        json.put(CONFIG, new JSONObject(config));
        // writeFields runs after the common fields are in place, so a subclass that reuses a key
        // replaces the common value. handleJson then sees the complete object.
        writeFields(json);
        handleJson(json);
        return json;
    }

    static JSONArray timingJson(List<TimingRecord> records) throws JSONException {
        JSONArray array = new JSONArray();
        // A null list gives an empty array.
        if (records != null) {
            for (TimingRecord record : records) {
                array.put(record.toJson());
            }
        }
        return array;
    }

    static long getOffset(JSONObject event) throws JSONException {
        // getLong throws JSONException when "offset" is missing or not a number; getLastTime
        // behaves the same for "lastTime".
        return event.getLong(OFFSET);
    }

    static long getLastTime(JSONObject event) throws JSONException {
        return event.getLong(LAST_TIME);
    }

    static Map<String, Object> getConfig(JSONObject event) throws JSONException {
        return JsonHelper.toMap(event.getJSONObject(CONFIG));
    }

    static String getLabel(JSONObject event) {
        // isNull is true both for a missing label and for a JSON null, and either way the result
        // is null.
        return event.isNull(LABEL) ? null : event.optString(LABEL, null);
    }
}
