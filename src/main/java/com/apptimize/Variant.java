/*
 * The base of a variant's parts, each able to write itself back to JSON. fromJson chooses the kind
 * by which key is present, in a fixed order: METRICS, then CHANGE, then VARIABLE. Anything else is
 * kept as an ItemElement holding the raw object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a test record's variant sets: a variable's value, a visual change, or the metrics it reports.
 */
abstract class Variant implements VisitableNode {
    static final String VARIABLE = "variable";
    static final String KEY = "key";
    static final String CHANGE = "change";
    static final String METRICS = "metrics";

    abstract JSONObject toJson() throws JSONException;

    static Variant fromJson(JSONObject json, SettingsProvider settingsProvider) throws JSONException {
        if (json.has(METRICS)) {
            return MetricVariant.fromJson(json);
        }
        if (json.has(CHANGE)) {
            return new NodeElement(ExperimentInfo.fromJson(json.getJSONObject(CHANGE)));
        }
        if (json.has(VARIABLE)) {
            // VARIABLE also needs a KEY string; a missing key throws JSONException.
            return new EntryElement(json.getString(KEY), Variable.fromJson(json.getJSONObject(VARIABLE), settingsProvider));
        }
        return new ItemElement(json);
    }
}
