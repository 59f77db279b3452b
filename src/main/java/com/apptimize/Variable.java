/*
 * A dynamic variable's value, with its type and a use-default flag, read from and written to JSON.
 * fromJson picks the subclass by which keys are present, METHOD first, then NESTED_TYPE, and
 * otherwise makes a plain Variable; each subclass's toJson adds its keys to the base object.
 */
package com.apptimize;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value an enrolled variant gives a dynamic variable, with its declared type.
 */
class Variable {
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String USE_DEFAULT = "useDefault";
    static final String NESTED_TYPE = "nestedType";
    static final String NAME = "name";
    static final String METHOD = "method";

    private final String type;
    private final Object value;
    private final boolean useDefault;

    Variable(String type, Object value, boolean useDefault) {
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    // The declared type.
    String getType() {
        return type;
    }

    // The value.
    Object getValue() {
        return value;
    }

    // Whether the app's default stands in for the value.
    boolean usesDefault() {
        return useDefault;
    }

    static Variable fromJson(JSONObject json, SettingsProvider settingsProvider) throws JSONException {
        // A missing type gives null.
        String type = json.optString(TYPE, null);
        // A value that is absent or JSON null gives null; other values go through JsonHelper.
        Object value = json.isNull(VALUE) ? null : JsonHelper.fromJson(json.get(VALUE));
        // A missing useDefault reads as false.
        boolean useDefault = json.optBoolean(USE_DEFAULT);
        // An object with both METHOD and NESTED_TYPE becomes a TestConfig and loses its nested
        // type; a missing NAME throws JSONException.
        if (json.has(METHOD)) {
            return new TestConfig(json.getString(NAME), json.getString(METHOD), useDefault, value, type);
        }
        if (json.has(NESTED_TYPE)) {
            return new StringValue(type, value, useDefault, json.getString(NESTED_TYPE));
        }
        return new Variable(type, value, useDefault);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(TYPE, type);
        // A null value is written as JSON null, so the key stays present in the output.
        json.put(VALUE, value == null ? JSONObject.NULL : JSONObject.wrap(value));
        json.put(USE_DEFAULT, useDefault);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        // Requiring the exact same class means a subclass instance never equals a plain Variable,
        // even when the shared fields match.
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        Variable variable = (Variable) other;
        return useDefault == variable.useDefault && Objects.equals(type, variable.type)
                && Objects.equals(value, variable.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hash(type, value, useDefault);
    }
}
