/*
 * Holds one property key and its value, and writes them as a single JSON pair under the entry's
 * PROPERTY and VALUE names.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change that gives one property of the views a value.
 */
class Modification extends ChangeEntry {
    private final String key;
    private final Object value;

    Modification(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    @Override
    Object getValue() {
        return value;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // A null value is written as JSONObject.NULL because putting a plain null would remove the
        // key instead of recording it.
        return new JSONObject().put(PROPERTY, key).put(VALUE, value == null ? JSONObject.NULL : value);
    }
}
