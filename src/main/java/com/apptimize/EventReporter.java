/*
 * Keeps one volatile checksum that publish, restart and record all overwrite, so the last call
 * wins; getSum returns it whatever metric or tags are asked for.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/**
 * Keeps a part's state checksum and the changes to hand to the app's other processes. Within one process
 * there is no other copy to change, so a change is only counted in the checksum.
 */
class EventReporter {
    private final Object owner;
    private final Map<String, Method> methods;
    private volatile long sum;

    EventReporter(Object owner, Map<String, Method> methods) {
        this.owner = owner;
        // A read-only view of the given map, not a copy, so later changes to that map show
        // through.
        this.methods = Collections.unmodifiableMap(methods);
    }

    // Announces the owner's current checksum.
    void publish(long checksum) {
        sum = checksum;
    }

    // Takes a checksum as the start of a new state.
    void restart(long checksum) {
        sum = checksum;
    }

    // A change made here, under the key of the method that applies it elsewhere.
    void record(String key, long checksum, Object... arguments) {
        sum = checksum;
    }

    long getSum(String metricName, Object[] tags) {
        return sum;
    }

    Lifecycle getStore() {
        // Throws ClassCastException if the owner isn't a Lifecycle.
        return (Lifecycle) owner;
    }
}
