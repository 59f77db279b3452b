/*
 * Reacts to the app going to the background by asking the core's environment host to upload; both
 * foreground callbacks are deliberately empty, so returning changes nothing.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Uploads the core's results when the app goes to the background.
 */
class RegistrarCallback implements ForegroundListener {
    private final ApptimizeCore core;

    RegistrarCallback(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public void onBackground() {
        core.envHost.triggerUpload();
    }

    @Override
    public void onForeground(Activity activity) {
    }

    @Override
    public void onReturnToForeground(Activity activity) {
    }
}
