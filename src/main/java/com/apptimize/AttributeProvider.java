/*
 * Answers the name lookups that targeting rules make, through contains and getValue. of() gives an
 * implementation backed directly by a map.
 */
package com.apptimize;

import java.util.Map;

/**
 * Named values that targeting rules read.
 */
abstract class AttributeProvider {

    abstract boolean contains(String key);

    abstract Object getValue(String key);

    static AttributeProvider of(final Map<String, ?> values) {
        // The map is held, not copied, so later changes to it show in every lookup.
        return new AttributeProvider() {
            @Override
            boolean contains(String key) {
                // contains stays true for a key mapped to null, while getValue returns null either
                // way; this is how the two cases are told apart.
                return values.containsKey(key);
            }

            @Override
            Object getValue(String key) {
                return values.get(key);
            }
        };
    }
}
