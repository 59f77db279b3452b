/*
 * Parses, holds and writes back one rule of a run: a list of any-conditions, a list of
 * all-conditions and the experiment info they lead to. fromJson reads both lists through
 * conditionsFromJson and requires the info object; toJson writes the same three keys back, always
 * including both lists even when they are empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change of a run that applies when any of one set of conditions, or all of another, hold.
 */
class RunRule {
    private static final String ANY = "any";
    private static final String ALL = "all";
    private static final String INFO = "info";

    private final List<RuleCondition> anyConditions;
    private final List<RuleCondition> allConditions;
    private final ExperimentInfo info;

    private RunRule(List<RuleCondition> anyConditions, List<RuleCondition> allConditions, ExperimentInfo info) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.info = info;
    }

    static RunRule fromJson(JSONObject json, SettingsProvider settingsProvider) throws JSONException {
        // getJSONObject throws when info is missing, so a rule without info fails to parse, unlike
        // the optional condition lists.
        return new RunRule(conditionsFromJson(json.optJSONArray(ANY), settingsProvider),
                conditionsFromJson(json.optJSONArray(ALL), settingsProvider),
                ExperimentInfo.fromJson(json.getJSONObject(INFO)));
    }

    static List<RuleCondition> conditionsFromJson(JSONArray array, SettingsProvider settingsProvider)
            throws JSONException {
        List<RuleCondition> conditions = new ArrayList<RuleCondition>();
        // A missing array gives an empty list rather than null; an element that isn't an object
        // throws and stops the whole parse.
        for (int i = 0; array != null && i < array.length(); i++) {
            conditions.add(RuleCondition.fromJson(array.getJSONObject(i), settingsProvider));
        }
        return conditions;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ANY, RuleCondition.toJsonArray(anyConditions));
        json.put(ALL, RuleCondition.toJsonArray(allConditions));
        json.put(INFO, info.toJson());
        return json;
    }

    /**
     * The lists are returned as held, not copied, so callers share them with the rule.
     */
    List<RuleCondition> getAnyConditions() {
        return anyConditions;
    }

    List<RuleCondition> getAllConditions() {
        return allConditions;
    }

    ExperimentInfo getInfo() {
        return info;
    }
}
