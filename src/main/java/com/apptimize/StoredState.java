/*
 * Holds an immutable stored session and converts it to and from JSON. fromJson requires the run,
 * while every other key is optional and falls back to null, 0, false or empty; toJson writes every
 * field. The with methods return a new state that differs in one field, leaving the old one
 * unchanged.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session the SDK keeps between starts: the run it works from, the experiment and variant it was
 * enrolled into when that run came, the ids forced for QA, and the SDK's settings.
 */
final class StoredState {
    private static final String APP_KEY = "appKey";
    private static final String EXPERIMENT = "experiment";
    private static final String VARIANT = "variant";
    private static final String TIMESTAMP = "timestamp";
    private static final String RUN = "run";
    private static final String SELECTED = "selected";
    private static final String ID = "id";
    private static final String ENROLLED = "enrolled";
    private static final String SETTINGS = "settings";

    private final String appKey;
    private final String experimentName;
    private final String variantName;
    private final long timestamp;
    private final Payload run;
    private final Set<Long> selectedIds;
    private final long id;
    private final boolean enrolled;
    private final Map<String, Object> settings;

    StoredState(String appKey, String experimentName, String variantName, long timestamp, Payload run,
                Set<Long> selectedIds, long id, boolean enrolled) {
        // The public constructor starts with no settings.
        this(appKey, experimentName, variantName, timestamp, run, selectedIds, id, enrolled,
                Collections.<String, Object>emptyMap());
    }

    private StoredState(String appKey, String experimentName, String variantName, long timestamp, Payload run,
                        Set<Long> selectedIds, long id, boolean enrolled, Map<String, Object> settings) {
        this.appKey = appKey;
        this.experimentName = experimentName;
        this.variantName = variantName;
        this.timestamp = timestamp;
        this.run = run;
        // The ids are copied and made unmodifiable, so a caller's later changes to its set don't
        // reach the stored state.
        this.selectedIds = Collections.unmodifiableSet(new HashSet<Long>(selectedIds));
        this.id = id;
        this.enrolled = enrolled;
        this.settings = settings;
    }

    Payload getRun() {
        return run;
    }

    String getExperimentName() {
        return experimentName;
    }

    String getVariantName() {
        return variantName;
    }

    Set<Long> getSelectedIds() {
        // Returns a fresh copy on each call, so callers may change it freely.
        return new HashSet<Long>(selectedIds);
    }

    Long getId() {
        // The long is boxed on return; a state read without an id has 0.
        return id;
    }

    StoredState withSelectedIds(Set<Long> ids) {
        // Passing the ids through the constructor copies them again, so the caller keeps its own
        // set.
        return new StoredState(appKey, experimentName, variantName, timestamp, run, ids, id, enrolled, settings);
    }

    StoredState withSettings(Map<String, Object> newSettings) {
        return new StoredState(appKey, experimentName, variantName, timestamp, run, selectedIds, id, enrolled,
                newSettings);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put removes the key when the value is null, so a null key or name is left out
        // and reads back as null.
        json.put(APP_KEY, appKey);
        json.put(EXPERIMENT, experimentName);
        json.put(VARIANT, variantName);
        json.put(TIMESTAMP, timestamp);
        // run must not be null here, or the toJson call throws.
        json.put(RUN, run.toJson());
        // Set order is unspecified, so the array order can differ between writes of equal states.
        json.put(SELECTED, new JSONArray(selectedIds));
        json.put(ID, id);
        json.put(ENROLLED, enrolled);
        json.put(SETTINGS, new JSONObject(settings));
        return json;
    }

    static StoredState fromJson(JSONObject json, SettingsProvider settingsProvider)
            throws JSONException, SdkException {
        JSONObject run = json.optJSONObject(RUN);
        if (run == null) {
            // The run is the one required key; without it the whole state is rejected.
            throw new SdkException("A stored session without its run");
        }
        Set<Long> selected = new HashSet<Long>();
        JSONArray array = json.optJSONArray(SELECTED);
        // A missing or non-array selected value gives an empty set; an element that isn't a number
        // makes getLong throw JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            selected.add(array.getLong(i));
        }
        JSONObject settings = json.optJSONObject(SETTINGS);
        // optString with a null fallback keeps missing names null instead of empty, and optLong
        // and optBoolean give 0 and false; for example, an object holding only run reads back with
        // null names, timestamp 0, id 0, not enrolled and empty settings.
        return new StoredState(json.optString(APP_KEY, null), json.optString(EXPERIMENT, null),
                json.optString(VARIANT, null), json.optLong(TIMESTAMP), ExperimentRun.fromJson(run, settingsProvider),
                selected, json.optLong(ID), json.optBoolean(ENROLLED),
                settings == null ? Collections.<String, Object>emptyMap() : JsonHelper.<String, Object>toMap(settings));
    }
}
