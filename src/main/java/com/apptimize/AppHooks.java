/*
 * Registers lifecycle callbacks on the Application; from then on the platform calls them for each
 * activity's lifecycle steps.
 */
package com.apptimize;

import android.app.Application;

final class AppHooks {
    private AppHooks() {
    }

    static void registerCallbacks(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }
}
