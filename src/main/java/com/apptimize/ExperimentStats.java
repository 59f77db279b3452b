/*
 * Keeps one merged map of boolean flags under the object's lock: record adds or overwrites keys
 * from each run's metadata, and current hands out a copy.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Flags the runs set about the user, kept from one run to the next; targeting rules read them as values.
 */
class ExperimentStats {
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

    // Takes the run's flags: each of its metadata entries with a true or false value.
    synchronized void record(Map<String, Object> metadata, ConfigSnapshot snapshot) {
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            // Entries whose value is not a boolean are skipped, and a key missing from later
            // metadata keeps its earlier value.
            if (entry.getValue() instanceof Boolean) {
                flags.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
    }

    synchronized Map<String, Boolean> current() {
        return new HashMap<String, Boolean>(flags);
    }
}
