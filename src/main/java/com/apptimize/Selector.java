/*
 * Describes one path step as an immutable map from attribute names to required values. score
 * checks a candidate step against it through the binding context and returns how many attributes
 * matched, or -1. Equality, hashing and JSON all come straight from that map. The map is copied
 * and wrapped unmodifiable at construction, so a selector's hash never changes and it can serve as
 * a map key or set member.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One step of a path that picks out views (or map entries): the attributes the step requires.
 */
class Selector {
    private final Map<String, String> attributes;

    Selector(Map<String, String> attributes) {
        // Copying first means later changes to the caller's map never reach this step.
        this.attributes = Collections.unmodifiableMap(new HashMap<String, String>(attributes));
    }

    // -1 when the candidate lacks one of this step's attributes, else how specific the match is.
    int score(Selector candidate, BindingContext context) {
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            // A candidate without the key passes null as its value, so the context decides whether
            // a missing attribute can match.
            if (!context.valueMatches(entry.getKey(), entry.getValue(), candidate.attributes.get(entry.getKey()))) {
                return -1;
            }
        }
        // Example: a step requiring class and index, with both matching, scores 2, so a step with
        // more attributes ranks as more specific; an empty step matches any candidate with a score
        // of 0.
        return attributes.size();
    }

    JSONObject toJson() {
        return new JSONObject(attributes);
    }

    static JSONArray listToJson(List<Selector> path) {
        JSONArray steps = new JSONArray();
        for (Selector step : path) {
            // Steps go in path order, so the array's first element is the path's first step.
            steps.put(step.toJson());
        }
        return steps;
    }

    @Override
    public boolean equals(Object other) {
        // Two selectors are equal only when they require the same attributes with the same values,
        // whatever order those were inserted in.
        return other instanceof Selector && attributes.equals(((Selector) other).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }
}
