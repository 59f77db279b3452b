/*
 * Every step has an empty default, so an implementer overrides only the steps it reacts to.
 * ActivityCallbacks calls all six steps on each listener.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hears the app's activities go through their lifecycle; a listener takes the steps it needs.
 */
interface ActivityLifecycleListener {
    default void onActivityCreated(Activity activity) {
    }

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    default void onActivityDestroyed(Activity activity) {
    }
}
