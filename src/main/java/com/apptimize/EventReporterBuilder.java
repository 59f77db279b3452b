/*
 * Collects key-to-method entries for one owner; build then makes the reporter and registers it
 * with the storage under the owner's simple class name.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the reporter that keeps a part's state in step with the app's other processes: each key names the
 * owner's method that applies a change there.
 */
class EventReporterBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    EventReporterBuilder(Object owner) {
        this.owner = owner;
    }

    EventReporterBuilder withMethod(String key, Method method) {
        // Lets reflection call the method even when it isn't public.
        method.setAccessible(true);
        // A repeated key replaces the earlier method.
        methods.put(key, method);
        return this;
    }

    EventReporter build(SettingsSnapshot storage) {
        EventReporter reporter = new EventReporter(owner, methods);
        storage.register(owner.getClass().getSimpleName(), reporter);
        return reporter;
    }
}
