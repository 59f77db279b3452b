/*
 * Collects the string forms of all non-null attribute values whose whole name matches a regex. It
 * writes the regex to JSON and logs the regex when nothing matches.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the values of every attribute whose name matches a pattern, as a set of strings.
 */
class RegexExtractor extends MatchCondition {
    private final String regex;

    RegexExtractor(String regex) {
        this.regex = regex;
    }

    @Override
    public Object resolve(ConfigSnapshot snapshot) {
        // The pattern is compiled on every resolve, so an invalid regex throws
        // PatternSyntaxException here rather than at construction.
        Pattern pattern = Pattern.compile(regex);
        Set<String> values = new HashSet<String>();
        for (Map.Entry<String, Object> entry : snapshot.getSubstitutions().entrySet()) {
            // matches needs the whole key to match; for example, "user_.*" takes "user_age" but
            // not "my_user_age".
            if (entry.getValue() != null && pattern.matcher(entry.getKey()).matches()) {
                values.add(entry.getValue().toString());
            }
        }
        // An empty set becomes null, so no match reads the same as a missing value.
        return values.isEmpty() ? null : values;
    }

    @Override
    public void writeJson(JSONObject object) throws JSONException {
        object.put(RuleCondition.strings[44], regex);
    }

    @Override
    public void logMismatch() {
        Logger.info(RuleCondition.TAG, "No attribute matches " + regex);
    }
}
