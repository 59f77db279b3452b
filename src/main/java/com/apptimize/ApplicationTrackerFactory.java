/*
 * Builds a LifecycleTracker from the application context and the other context's class loader. It
 * hands the tracker back through the shared AtomicReference, so a caller on another thread can
 * read it once this task has run.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Makes the app's lifecycle tracker, on the main thread.
 */
final class ApplicationTrackerFactory extends AbstractTask {
    private final Context applicationContext;
    private final Context context;
    private final AtomicReference<Object> result;

    @SuppressWarnings("unchecked")
    ApplicationTrackerFactory(Context applicationContext, Context context, AtomicReference result) {
        this.applicationContext = applicationContext;
        this.context = context;
        this.result = result;
    }

    @Override
    public void run() {
        // Throws ClassCastException unless applicationContext really is an Application.
        result.set(new LifecycleTracker((Application) applicationContext, context.getClassLoader()));
    }
}
