/*
 * Holds one action change read from JSON as two strings, its trigger and its value. writeJson puts
 * them back under the same keys, so toJson rebuilds what fromJson read.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A change that hands a value on when its trigger (the view's creation or its pause) happens.
 */
class Action extends ChangeEntry {
    // What the action needs fetched before it runs.
    final DependencySet definition = new DependencySet();
    private final String trigger;
    private final String value;

    Action(JSONObject data) {
        // A null object, or a key missing from it, leaves the field null, because optString is
        // given null as its fallback.
        this.trigger = data == null ? null : data.optString(TRIGGER, null);
        this.value = data == null ? null : data.optString(VALUE, null);
    }

    static Action fromJson(JSONObject data) {
        return new Action(data);
    }

    String getTrigger() {
        return trigger;
    }

    /**
     * Gives the trigger, the same string that getTrigger returns.
     */
    String getName() {
        return trigger;
    }

    @Override
    String getValue() {
        return value;
    }

    // Ready to be described.
    void prepare() {
    }

    /**
     * org.json's put with a null value removes the key, so a null trigger or value is left out of
     * the output instead of being written.
     */
    void writeJson(JSONObject data) throws JSONException {
        data.put(TRIGGER, trigger);
        data.put(VALUE, value);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        writeJson(data);
        return data;
    }

    @Override
    public String toString() {
        return "Action " + trigger;
    }
}
