/*
 * Null-tolerant map equality: two nulls match, a null and any map do not, and otherwise Map.equals
 * decides.
 */
package com.apptimize;

import java.util.Map;

final class CollectionUtil {
    private CollectionUtil() {
    }

    static boolean mapsEqual(Map<?, ?> first, Map<?, ?> second) {
        return first == null ? second == null : first.equals(second);
    }
}
