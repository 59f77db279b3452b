/*
 * Implemented by config nodes. The lists give the raw conditions, and the JSON methods describe
 * those that hold, or don't, against a snapshot.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A config node with targeting conditions: who it is for, and what restricts it.
 */
interface ConditionSource {
    List<RuleCondition> getAudienceConditions();

    List<RuleCondition> getRestrictionConditions();

    JSONArray getMatchingConditionsJson(ConfigSnapshot snapshot) throws JSONException;

    JSONArray getNonMatchingConditionsJson(ConfigSnapshot snapshot) throws JSONException;
}
