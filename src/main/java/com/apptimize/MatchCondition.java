/*
 * Base for conditions that resolve a value from a snapshot, write themselves to JSON and log
 * mismatches; matches is false unless a subclass overrides it.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MatchCondition {
    MatchCondition() {
    }

    public abstract Object resolve(ConfigSnapshot snapshot);

    public abstract void writeJson(JSONObject object) throws JSONException;

    public abstract void logMismatch();

    public boolean matches(ConfigSnapshot snapshot) {
        return false;
    }
}
