/*
 * Turns a hooked method call into a destroyed event. The call's target is cast to Activity and
 * passed to the tracker's notifyDestroyed, and the method, arguments and result are ignored.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Hears a hooked Activity method and tells the tracker's listeners.
 */
final class ActivitySubclassHook extends MethodListener {
    private final ActivityLifecycleTracker tracker;

    ActivitySubclassHook(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    void onInvoke(Method method, Object target, Object[] arguments, Object result) {
        tracker.notifyDestroyed((Activity) target);
    }
}
