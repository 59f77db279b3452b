/*
 * A JSONObject with the variable's name, the given type, its nested type and its default; a null
 * default is written as JSON null so that key is kept.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A declared dynamic variable as the dashboard lists it.
 */
class VariableEntry extends JSONObject {
    VariableEntry(EventQueue queue, ApptimizeVar<?> variable, String type, Object defaultValue) throws JSONException {
        put("name", VarAccessor.getName(variable));
        put("type", type);
        put("nestedType", VarAccessor.getNestedType(variable));
        put("default", defaultValue == null ? JSONObject.NULL : defaultValue);
    }
}
