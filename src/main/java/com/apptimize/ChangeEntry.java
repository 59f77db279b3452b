package com.apptimize;

import org.json.JSONObject;

/**
 * One change a visual experiment makes to the views its path selects.
 */
class ChangeEntry {
    static boolean flag;

    private final JSONObject json;

    ChangeEntry(JSONObject json) {
        this.json = json;
    }

    static ChangeEntry fromJson(JSONObject json) {
        return new ChangeEntry(json);
    }

    JSONObject toJson() {
        return json;
    }

    String describe() {
        return json.toString();
    }
}
