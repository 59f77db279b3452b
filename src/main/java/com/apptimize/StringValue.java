/*
 * Extends Variable with one more string, the element type, which toJson adds under the NESTED_TYPE
 * key.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable's value whose type has an element type too, such as a list of strings.
 */
class StringValue extends Variable {
    private final String nestedType;

    StringValue(String type, Object value, boolean useDefault, String nestedType) {
        super(type, value, useDefault);
        this.nestedType = nestedType;
    }

    // The element type.
    String getNestedType() {
        return nestedType;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // The base object is built first and put returns that same object, so the element type
        // sits beside the base fields.
        return super.toJson().put(NESTED_TYPE, nestedType);
    }
}
