/*
 * A rule whose input is one fixed name; it writes that name to JSON under NAME, and toString
 * returns the name itself.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bucket input that is a fixed name.
 */
class NamedRule extends Rule {
    private final String name;

    NamedRule(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put(NAME, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
