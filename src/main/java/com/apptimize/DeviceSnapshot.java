/*
 * An immutable copy of a map: the constructor copies the caller's entries, so later changes to
 * that map don't show here, and getData's map rejects writes.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What one setup of the SDK hands to the next: the user's attributes.
 */
final class DeviceSnapshot {
    private final Map<String, Object> data;

    DeviceSnapshot(Map<String, Object> data) {
        this.data = Collections.unmodifiableMap(new HashMap<String, Object>(data));
    }

    Map<String, Object> getData() {
        return data;
    }
}
