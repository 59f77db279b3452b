package com.apptimize;

import android.app.Activity;

class LifecycleListener implements ActivityCallbacks2 {

    final EventQueue eventQueue;

    private LifecycleListener(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void onForeground() {
        eventQueue.setPaused(true);
    }

    @Override
    public void onBackground(Activity activity) {
        eventQueue.setPaused(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onBackground(activity);
    }

    LifecycleListener(EventQueue eventQueue, AccessToken token) {
        this(eventQueue);
    }
}
