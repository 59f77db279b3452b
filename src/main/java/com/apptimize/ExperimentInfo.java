/*
 * Converts a visual change between JSON and a list of selector steps plus change entries. fromJson
 * needs both the path and the changes arrays; each path step object becomes a string-to-string map
 * for a Selector. The array helpers map whole lists in either direction. collectChanges flattens
 * the entries of many changes into one list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual change: the path of selector steps that finds the views, and the changes made to them.
 */
class ExperimentInfo {
    private static final String PATH = "path";
    private static final String CHANGES = "changes";

    static int counter;
    static int branchFlag;

    final List<Selector> path;
    final List<ChangeEntry> changes;

    ExperimentInfo(List<Selector> path, List<ChangeEntry> changes) {
        this.path = path;
        this.changes = changes;
    }

    static ExperimentInfo fromJson(JSONObject json) throws JSONException {
        List<Selector> path = new ArrayList<Selector>();
        // getJSONArray throws when the key is missing, unlike the opt calls used elsewhere, so a
        // change without path or changes fails to parse.
        JSONArray steps = json.getJSONArray(PATH);
        for (int i = 0; i < steps.length(); i++) {
            path.add(new Selector(JsonHelper.<String, String>toMap(steps.getJSONObject(i))));
        }
        List<ChangeEntry> changes = new ArrayList<ChangeEntry>();
        JSONArray changeArray = json.getJSONArray(CHANGES);
        for (int i = 0; i < changeArray.length(); i++) {
            changes.add(ChangeEntry.fromJson(changeArray.getJSONObject(i)));
        }
        return new ExperimentInfo(path, changes);
    }

    JSONObject toJson() throws JSONException {
        JSONArray steps = new JSONArray();
        for (Selector step : path) {
            steps.put(step.toJson());
        }
        JSONArray changeArray = new JSONArray();
        for (ChangeEntry change : changes) {
            changeArray.put(change.toJson());
        }
        return new JSONObject().put(PATH, steps).put(CHANGES, changeArray);
    }

    // The changes of all the given visual changes.
    static List<ChangeEntry> collectChanges(List<ExperimentInfo> infos) {
        // Keeps input order: all entries of the first info, then those of the second, and so on;
        // an empty input gives an empty list.
        List<ChangeEntry> changes = new ArrayList<ChangeEntry>();
        for (ExperimentInfo info : infos) {
            changes.addAll(info.changes);
        }
        return changes;
    }

    static List<ExperimentInfo> fromJsonArray(JSONArray array) throws JSONException {
        List<ExperimentInfo> infos = new ArrayList<ExperimentInfo>();
        // One bad element throws and discards the whole array; no partial list is returned.
        for (int i = 0; i < array.length(); i++) {
            infos.add(fromJson(array.getJSONObject(i)));
        }
        return infos;
    }

    static JSONArray toJsonArray(List<ExperimentInfo> infos) throws JSONException {
        JSONArray array = new JSONArray();
        for (ExperimentInfo info : infos) {
            array.put(info.toJson());
        }
        return array;
    }
}
