/*
 * A method listener that, after a hooked call, casts the call's target to Activity and passes it
 * to the tracker's notifyStarted; a target that is not an Activity throws ClassCastException.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Hears a hooked Activity method and tells the tracker's listeners.
 */
final class FirstActivityHook extends MethodListener {
    private final ActivityLifecycleTracker tracker;

    FirstActivityHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    void onInvoke(Method method, Object target, Object[] arguments, Object result) {
        tracker.notifyStarted((Activity) target);
    }
}
