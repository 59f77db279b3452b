/*
 * Base of the parsed changes. Subclasses supply a value and a JSON form, and describe prints that
 * JSON, or the class's simple name when the JSON can't be built.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change a visual experiment makes where its path leads: a property given a value, or an action.
 */
abstract class ChangeEntry {
    static boolean flag;

    static final String TRIGGER = "trigger";
    static final String PROPERTY = "property";
    static final String VALUE = "value";

    abstract Object getValue();

    abstract JSONObject toJson() throws JSONException;

    String describe() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return getClass().getSimpleName();
        }
    }

    static ChangeEntry fromJson(JSONObject json) throws JSONException {
        // Only the presence of "trigger" picks the kind. For a Modification, "property" is
        // required (getString throws when it is missing), while a missing "value" gives null
        // through opt.
        return json.has(TRIGGER) ? new Action(json) : new Modification(json.getString(PROPERTY), json.opt(VALUE));
    }
}
