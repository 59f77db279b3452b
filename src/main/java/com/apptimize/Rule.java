/*
 * Turns JSON into a bucket rule: an object with a name becomes a NamedRule, one without becomes a
 * HashedRule, and each subclass writes itself back.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One input to a user's bucket: a fixed name, or the user's hashed key.
 */
abstract class Rule {
    static final String NAME = "name";

    abstract JSONObject toJson() throws JSONException;

    static Rule fromJson(JSONObject json) {
        String name = json.optString(NAME, null);
        return name == null ? new HashedRule() : new NamedRule(name);
    }
}
