/*
 * Records the Java class a property's JSON value has and writes a named value as a one-key JSON
 * object.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON type of a view property's value.
 */
class JsonType<S> {
    static final JsonType<Boolean> BOOLEAN = new JsonType<Boolean>(Boolean.class);

    private final Class<S> valueClass;

    JsonType(Class<S> valueClass) {
        this.valueClass = valueClass;
    }

    Class<S> getValueClass() {
        return valueClass;
    }

    // The property as the JSON object {name: value}.
    JSONObject toJson(String name, S value) throws JSONException {
        // For example, BOOLEAN.toJson("enabled", true) gives {"enabled":true}; a null value leaves
        // the object empty, because put with null removes the key.
        return new JSONObject().put(name, value);
    }
}
