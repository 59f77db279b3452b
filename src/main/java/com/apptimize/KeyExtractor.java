/*
 * Match condition that resolves to the snapshot attribute stored under its key, through
 * RuleCondition.lookupValue. writeJson stores the key under a name taken from RuleCondition's
 * shared strings, and logMismatch reports the key at info level.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the attribute a rule names by key; the key also names a URL template.
 */
class KeyExtractor extends MatchCondition {
    private final String key;

    KeyExtractor(String key) {
        this.key = key;
    }

    String valueKey() {
        return key;
    }

    @Override
    public Object resolve(ConfigSnapshot snapshot) {
        return RuleCondition.lookupValue(key, snapshot.getAttributes());
    }

    @Override
    public void writeJson(JSONObject object) throws JSONException {
        object.put(RuleCondition.strings[43], key);
    }

    @Override
    public void logMismatch() {
        Logger.info(RuleCondition.TAG, "No attribute " + key);
    }
}
