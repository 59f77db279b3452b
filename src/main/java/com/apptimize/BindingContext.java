/*
 * Decides whether a selector step's expected value matches. A value passed in is compared as it
 * is. Otherwise, with a resolver, the view's property named by the key is read, and an override
 * for that binding is used in place of the view's live value.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * What a selector step is matched in: for a view, a step may also name one of its properties and the value it
 * must have, the SDK's own override first.
 */
class BindingContext {
    private final PropertyResolver resolver;
    private final View view;
    private final Map<ViewPropertyBinding<?, ?, ?>, Object> overrides;

    BindingContext() {
        // With no resolver, valueMatches only compares the actual value it is given.
        this(null, null, null);
    }

    BindingContext(PropertyResolver resolver, View view, Map<ViewPropertyBinding<?, ?, ?>, Object> overrides) {
        this.resolver = resolver;
        this.view = view;
        this.overrides = overrides;
    }

    boolean valueMatches(String key, String expected, String actual) {
        if (actual == null && resolver != null) {
            ViewPropertyBinding<?, ?, ?> binding = resolver.findBinding(view, key);
            try {
                // containsKey lets an override of null stand in for the live value. For example,
                // an override "Buy" matches "Buy" even when the view shows "Purchase".
                Object value = binding == null ? null
                        : overrides.containsKey(binding) ? overrides.get(binding) : binding.readValue(view);
                actual = value == null ? null : String.valueOf(value);
            } catch (JSONException e) {
                // A property that cannot be read never matches.
                return false;
            }
        }
        // A null expected value matches only a missing value, and an unknown key counts as
        // missing.
        return expected == null ? actual == null : expected.equals(actual);
    }
}
