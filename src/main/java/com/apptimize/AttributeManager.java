/*
 * Stores attributes as one map per kind, with the kinds in an EnumMap. update merges values in and
 * reports whether anything changed. All readers are synchronized on the instance and return
 * copies. When merging, EnumMap walks the kinds in declaration order, so within a scope a later
 * kind's value replaces an earlier kind's value for the same name. getAll then lays the USER scope
 * over the SDK scope.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's attributes, kept by kind; the SDK's kinds first, so that the app's own attributes win.
 */
class AttributeManager implements AttributeSource {
    private final Map<AttributeKey, Map<String, Object>> byKey =
            new EnumMap<AttributeKey, Map<String, Object>>(AttributeKey.class);

    // Merges in new values; true when one changed.
    synchronized boolean update(AttributeKey key, Map<String, Object> values) {
        Map<String, Object> current = byKey.get(key);
        // A kind gets its map on its first update, even when values is empty, so getRecords then
        // returns an empty record for it.
        if (current == null) {
            current = new HashMap<String, Object>();
            byKey.put(key, current);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // containsKey separates an absent name from one stored as null. Without it, adding
            // {"a": null} to an empty kind would not count as a change.
            if (!current.containsKey(entry.getKey())
                    || !ObjectUtil.equal(current.get(entry.getKey()), entry.getValue())) {
                current.put(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    synchronized void remove(AttributeKey key) {
        // Drops every value of the kind at once.
        byKey.remove(key);
    }

    synchronized Object getValue(AttributeKey key, String name) {
        Map<String, Object> values = byKey.get(key);
        // Null means the kind is absent, the name is absent, or the value is a stored null;
        // callers cannot tell these apart.
        return values == null ? null : values.get(name);
    }

    synchronized Map<String, Object> getByKey(AttributeKey key) {
        Map<String, Object> values = byKey.get(key);
        return values == null ? new HashMap<String, Object>() : new HashMap<String, Object>(values);
    }

    // The attributes the app set for its user.
    Map<String, Object> getCurrent() {
        return getByKey(AttributeKey.USER_ATTRIBUTES);
    }

    Map<String, Object> getRaw() {
        return getFor(AttributeScope.USER);
    }

    synchronized Map<String, Object> getFor(AttributeScope scope) {
        Map<String, Object> merged = new HashMap<String, Object>();
        // Merging follows declaration order. For example, USER_ATTRIBUTES {"plan": "free"} and KEY
        // {"plan": "pro"} merge to "pro".
        for (Map.Entry<AttributeKey, Map<String, Object>> entry : byKey.entrySet()) {
            if (entry.getKey().scope == scope) {
                merged.putAll(entry.getValue());
            }
        }
        return merged;
    }

    synchronized Map<String, Object> getAll() {
        // SDK values go in first and USER values are put over them. For example, CONTEXT {"tier":
        // 1} and GROUP {"tier": 2} give tier 2.
        Map<String, Object> merged = getFor(AttributeScope.SDK);
        merged.putAll(getFor(AttributeScope.USER));
        return merged;
    }

    @Override
    public synchronized List<Map<String, Object>> getRecords() {
        List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> values : byKey.values()) {
            records.add(new HashMap<String, Object>(values));
        }
        return records;
    }
}
