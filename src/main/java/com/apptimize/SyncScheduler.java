/*
 * Looks up a method by key in a fixed map and queues its reflective call on a Handler bound to the
 * main looper. post returns at once, and the owner's method runs later on the main thread with the
 * given argument.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an owner's registered method with one argument on the main thread, which owns the SDK's storage.
 */
class SyncScheduler {
    private static final String TAG = SyncScheduler.class.getSimpleName();

    private final Object owner;
    private final Map<String, Method> methods;
    private final Handler handler = new Handler(Looper.getMainLooper());

    SyncScheduler(Object owner, Map<String, Method> methods) {
        this.owner = owner;
        this.methods = methods;
    }

    void post(String key, final Object argument) {
        final Method method = methods.get(key);
        // An unknown key is only logged, and nothing is queued.
        if (method == null) {
            Logger.warn(TAG, "Nothing registered for " + key);
            return;
        }
        handler.post(() -> {
            try {
                method.invoke(owner, argument);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Logger.error(TAG, "Can't run " + method.getName(), e);
            }
        });
    }
}
