package com.apptimize;

import android.app.Application;

final class AppHooks {
    private AppHooks() {
    }

    static void _access$200(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }
}
