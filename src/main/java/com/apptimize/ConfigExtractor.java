/*
 * Handles only test records and never asks the walk to go below them.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps, for each enrolled record, the audience conditions that matched the user; without a map it traces them.
 */
class ConfigExtractor extends NoOpVisitor {
    private static final String TAG = ConfigExtractor.class.getSimpleName();

    private final Map<Long, JSONArray> matches;
    TargetingFilter targetingFilter;
    IdFilter idFilter;
    ConditionFilter conditionFilter;

    ConfigExtractor(Map<Long, JSONArray> matches) {
        this.matches = matches;
    }

    @Override
    public boolean visitTestRecord(TestRecord value) {
        try {
            // targetingFilter must be set before the walk. Its snapshot decides which conditions
            // count as matching.
            JSONArray matching = value.getMatchingConditionsJson(targetingFilter.snapshot);
            if (matches != null) {
                // Keyed by the record's primitive timestamp, so a later record with the same value
                // replaces the earlier array. A JSONException is logged and leaves that record
                // out.
                matches.put(value.getPrimitiveTimestamp(), matching);
            } else {
                TraceLog.traceWithValue(TAG + ' ' + value.getLabel() + ' ', matching);
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "Can't describe the conditions of " + value.getLabel(), e);
        }
        return false;
    }
}
