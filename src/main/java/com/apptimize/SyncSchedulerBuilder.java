/*
 * Collects key-to-method registrations for one owner and hands the owner and the map to a new
 * SyncScheduler; withMethod returns the builder so calls chain.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the scheduler that runs the owner's registered methods on the thread that owns storage.
 */
class SyncSchedulerBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    SyncSchedulerBuilder(Object owner) {
        this.owner = owner;
    }

    SyncSchedulerBuilder withMethod(String key, Method method) {
        // Made accessible here so the scheduler's later invoke works on methods that aren't
        // public.
        method.setAccessible(true);
        // A repeated key replaces the earlier method.
        methods.put(key, method);
        return this;
    }

    SyncScheduler build(SettingsSnapshot storage) {
        return new SyncScheduler(owner, methods);
    }
}
