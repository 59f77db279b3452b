/*
 * Writes one debug log line per call to record, naming the method and the binding's property.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Notes each setter call that met a changed property, when the settings ask for it.
 */
final class Interceptor {
    /**
     * Log tag: the class's simple name.
     */
    static final String TAG = Interceptor.class.getSimpleName();

    private Interceptor() {
    }

    static void record(ViewPropertyBinding<?, ?, ?> binding, Method method) {
        Logger.debug(TAG, method + " was called on the changed property " + binding.getName());
    }
}
