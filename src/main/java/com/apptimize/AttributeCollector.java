/*
 * Gathers name-to-value attributes into one map during an evaluation. A later put with the same
 * name replaces the earlier value, and result returns a copy so that later puts leave it
 * unchanged.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects, while a run is evaluated, the attributes its enrollments give the user.
 */
final class AttributeCollector {
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private AttributeCollector() {
    }

    static AttributeCollector create() {
        return new AttributeCollector();
    }

    void put(String name, Object value) {
        attributes.put(name, value);
    }

    Map<String, Object> result() {
        // A fresh map on each call, so callers may change it freely.
        return new HashMap<String, Object>(attributes);
    }
}
