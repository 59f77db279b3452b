/*
 * Pauses the shared event queue while the app is in the background and resumes it on foreground;
 * returning to the foreground takes the same path.
 */
package com.apptimize;

import android.app.Activity;

class LifecycleListener implements ForegroundListener {

    final EventQueue eventQueue;

    LifecycleListener(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void onBackground() {
        eventQueue.setPaused(true);
    }

    @Override
    public void onForeground(Activity activity) {
        eventQueue.setPaused(false);
    }

    @Override
    public void onReturnToForeground(Activity activity) {
        onForeground(activity);
    }
}
