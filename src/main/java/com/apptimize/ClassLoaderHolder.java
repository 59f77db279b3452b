/*
 * dispatch only writes a verbose log line: the event's step and activity, plus the loader's string
 * form.
 */
package com.apptimize;

/**
 * Keeps the app's class loader for the hook events that name app classes, and logs each event it is given.
 */
final class ClassLoaderHolder {
    private final ClassLoader classLoader;

    ClassLoaderHolder(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    void dispatch(Event event) {
        Logger.verbose(ActivityLifecycleTracker.tag, event.step + " " + event.activity + " in " + classLoader);
    }
}
