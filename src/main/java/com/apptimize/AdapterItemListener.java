/*
 * Runs after a hooked adapter call returns. Under the tracker's lock, the returned object is
 * mapped to its position, and then every observer hears the adapter and that position.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears an adapter make the item at a position: the item's position is recorded and the observers are told.
 */
class AdapterItemListener extends MethodListener {
    private final ViewTracker tracker;

    AdapterItemListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    void onInvoke(Method method, Object target, Object[] arguments, Object result) {
        // Takes the second argument as the Integer position; a null there throws on unboxing.
        int position = (Integer) arguments[1];
        synchronized (tracker) {
            tracker.viewIds.put(result, position);
        }
        // Observers are called after the lock is released, so an observer that calls back into the
        // tracker does not run while holding it.
        for (Observer observer : tracker.listeners) {
            observer.onChanged(target, position);
        }
    }
}
