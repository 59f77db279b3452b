/*
 * Keeps a replaceable set of attributes behind one lock and hands out copies of it through the
 * attribute lookup, next to a fixed options object created along with the instance.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own configuration for one setup: its options, and the attributes its enrollments give
 * the user, which it hands back as the SDK's attributes.
 */
class SdkConfig implements AttributeLookup {
    private final ApptimizeOptions options = new ApptimizeOptions();
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    SdkConfig(SettingsProvider settingsProvider, String mode) {
    }

    ApptimizeOptions getOptions() {
        return options;
    }

    /**
     * Clearing and refilling happen in one locked step, so a concurrent fetch sees either the old
     * set or the whole new one; a null map makes putAll throw after the clear and leaves the set
     * empty.
     */
    synchronized void update(Map<String, Object> newAttributes) {
        attributes.clear();
        attributes.putAll(newAttributes);
    }

    @Override
    public synchronized Map<String, Object> fetch() {
        // Each call returns a fresh copy, so callers may change what they get without touching the
        // stored set.
        return new HashMap<String, Object>(attributes);
    }
}
