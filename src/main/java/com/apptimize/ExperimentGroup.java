/*
 * Reads a named group of experiments from JSON, keeps it, and writes it back, with an optional
 * values list. fromJson builds each Variable and Experiment through the same SettingsProvider.
 * accept hands the visitor the group before its experiments.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named group of experiments; its values, when it has them, mark the winner chosen for the group.
 */
class ExperimentGroup implements VisitableNode {
    private static final String NAME = "name";
    private static final String VALUES = "values";
    private static final String EXPERIMENTS = "experiments";

    private final String name;
    /**
     * Null when the JSON had no values array, and an empty list when the array was empty; toJson
     * keeps that difference by writing values only when it is non-null.
     */
    private final List<Variable> values;
    private final List<Experiment> experiments;

    private ExperimentGroup(String name, List<Variable> values, List<Experiment> experiments) {
        this.name = name;
        this.values = values;
        this.experiments = experiments;
    }

    static ExperimentGroup fromJson(JSONObject json, SettingsProvider settingsProvider) throws JSONException {
        List<Variable> values = null;
        JSONArray valueArray = json.optJSONArray(VALUES);
        if (valueArray != null) {
            values = new ArrayList<Variable>();
            for (int i = 0; i < valueArray.length(); i++) {
                // Each entry must be an object; otherwise getJSONObject throws and the whole group
                // fails to parse.
                values.add(Variable.fromJson(valueArray.getJSONObject(i), settingsProvider));
            }
        }
        List<Experiment> experiments = new ArrayList<Experiment>();
        JSONArray experimentArray = json.optJSONArray(EXPERIMENTS);
        // A missing experiments array gives an empty list, and toJson then writes an empty array
        // instead of leaving the key out.
        for (int i = 0; experimentArray != null && i < experimentArray.length(); i++) {
            experiments.add(Experiment.fromJson(experimentArray.getJSONObject(i), settingsProvider));
        }
        return new ExperimentGroup(json.getString(NAME), values, experiments);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        if (values != null) {
            JSONArray valueArray = new JSONArray();
            for (Variable value : values) {
                valueArray.put(value.toJson());
            }
            json.put(VALUES, valueArray);
        }
        JSONArray experimentArray = new JSONArray();
        for (Experiment experiment : experiments) {
            experimentArray.put(experiment.toJson());
        }
        json.put(EXPERIMENTS, experimentArray);
        return json;
    }

    String getName() {
        return name;
    }

    /**
     * May return null, so callers must check before iterating.
     */
    List<Variable> getValues() {
        return values;
    }

    List<Experiment> getExperiments() {
        return experiments;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // A true result skips this group's experiments and goes back to the caller. The
        // experiments' own results are dropped, so the group returns false after walking them all.
        if (visitor.visitExperimentGroup(this)) {
            return true;
        }
        for (Experiment experiment : experiments) {
            experiment.accept(visitor);
        }
        return false;
    }

    @Override
    public List<VisitableNode> getChildren() {
        return new ArrayList<VisitableNode>(experiments);
    }
}
