/*
 * Reports every invocation it hears to the tracker as an Activity resume, whatever the method,
 * arguments or result.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Hears a hooked Activity method and tells the tracker's listeners.
 */
final class SecondActivityHook extends MethodListener {
    private final ActivityLifecycleTracker tracker;

    SecondActivityHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    void onInvoke(Method method, Object target, Object[] arguments, Object result) {
        // The target must be an Activity; any other object makes the cast throw
        // ClassCastException.
        tracker.notifyResumed((Activity) target);
    }
}
