/*
 * Contract for an activity tracker: receive activities, register listeners, dispatch events.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Something that follows the app's activities and tells its listeners.
 */
interface TrackerHost {
    void onActivity(Activity activity);

    void addListener(ActivityLifecycleListener listener);

    void dispatchEvent(Event event);
}
