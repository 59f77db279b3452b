/*
 * Holds a versioned snapshot of experiment states in two shapes: a map keyed by each experiment
 * definition's id, and a list of ended experiments. Both are copied and made unmodifiable when
 * built, so an instance never changes after construction and the getters can hand the collections
 * out directly. toJson and fromJson turn it into, and back from, an object with experiments, ended
 * and version keys; each state's own JSON form comes from ExperimentState.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The results the SDK keeps for upload, versioned: the experiments the user is in, by variant id, and the
 * ones that ended with results still to send.
 */
class ServerConfig {
    private static final String EXPERIMENTS = "experiments";
    private static final String ENDED = "ended";
    private static final String VERSION = "version";

    private final Map<Long, ExperimentState> experimentMap;
    private final List<ExperimentState> experimentList;
    private final long version;

    ServerConfig() {
        // The empty form has no experiments, nothing ended and version 0.
        this(Collections.<Long, ExperimentState>emptyMap(), Collections.<ExperimentState>emptyList(), 0);
    }

    ServerConfig(Map<Long, ExperimentState> experimentMap, List<ExperimentState> experimentList, long version) {
        this.experimentMap = Collections.unmodifiableMap(new HashMap<Long, ExperimentState>(experimentMap));
        this.experimentList = Collections.unmodifiableList(new ArrayList<ExperimentState>(experimentList));
        this.version = version;
    }

    Map<Long, ExperimentState> getExperimentMap() {
        return experimentMap;
    }

    List<ExperimentState> getExperimentList() {
        return experimentList;
    }

    long getVersion() {
        return version;
    }

    JSONObject toJson() throws JSONException {
        JSONArray experiments = new JSONArray();
        // Iteration follows the HashMap's order, so the experiments array has no set order; only
        // the ids inside each state tie entries back to their keys.
        for (ExperimentState experiment : experimentMap.values()) {
            experiments.put(experiment.toJson());
        }
        JSONArray ended = new JSONArray();
        for (ExperimentState experiment : experimentList) {
            ended.put(experiment.toJson());
        }
        return new JSONObject().put(EXPERIMENTS, experiments).put(ENDED, ended).put(VERSION, version);
    }

    static ServerConfig fromJson(JSONObject json, SettingsProvider settingsProvider) throws JSONException {
        Map<Long, ExperimentState> experiments = new HashMap<Long, ExperimentState>();
        // getJSONArray and getLong throw JSONException when a key is missing or has the wrong
        // type, so all three keys must be present.
        JSONArray array = json.getJSONArray(EXPERIMENTS);
        for (int i = 0; i < array.length(); i++) {
            ExperimentState experiment = ExperimentState.fromJson(array.getJSONObject(i));
            // Keys are rebuilt from each state's definition id; if two entries share an id, the
            // later one replaces the earlier.
            experiments.put(experiment.definition.getId(), experiment);
        }
        List<ExperimentState> ended = new ArrayList<ExperimentState>();
        array = json.getJSONArray(ENDED);
        for (int i = 0; i < array.length(); i++) {
            // Ended entries keep their stored order, and duplicates stay.
            ended.add(ExperimentState.fromJson(array.getJSONObject(i)));
        }
        return new ServerConfig(experiments, ended, json.getLong(VERSION));
    }
}
