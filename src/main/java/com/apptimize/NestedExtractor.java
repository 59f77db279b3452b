/*
 * Resolves a dotted path against the snapshot's substitution map, going one map level deeper for
 * each segment. It writes the path to JSON and logs the path when no value is found.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a value inside nested attribute maps, its key a dotted path.
 */
class NestedExtractor extends MatchCondition {
    private final String path;

    NestedExtractor(String path, SettingsProvider settingsProvider) {
        this.path = path;
    }

    @Override
    public Object resolve(ConfigSnapshot snapshot) {
        Object value = snapshot.getSubstitutions();
        // String.split takes a regex, so the dot is escaped; for example, the path "a.b" looks up
        // "a", then looks up "b" in the map found there.
        for (String part : path.split("\\.")) {
            // Any non-map value on the way, including the null of a missing key, ends the walk
            // with null.
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    @Override
    public void writeJson(JSONObject object) throws JSONException {
        object.put(RuleCondition.strings[37], path);
    }

    @Override
    public void logMismatch() {
        Logger.info(RuleCondition.TAG, "No value at " + path);
    }
}
