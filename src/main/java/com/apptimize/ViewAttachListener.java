/*
 * Records each child a tracked view takes, keyed by the first argument, with an id only when the
 * second argument is an Integer, then notifies every observer the tracker holds.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears a tracked view take a child: the child is recorded under its place and the observers are told.
 */
class ViewAttachListener extends MethodListener {
    private final ViewTracker tracker;

    ViewAttachListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    void onInvoke(Method method, Object target, Object[] arguments, Object result) {
        // A call with no arguments has no child to record, so no observer is told either.
        if (arguments.length == 0) {
            return;
        }
        // The write to viewIds is made under the tracker's lock.
        synchronized (tracker) {
            tracker.viewIds.put(arguments[0], arguments.length > 1 && arguments[1] instanceof Integer
                    ? (Integer) arguments[1] : null);
        }
        for (Observer observer : tracker.listeners) {
            observer.onChanged(target, arguments.length);
        }
    }
}
