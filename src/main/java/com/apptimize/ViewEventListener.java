/*
 * Callbacks for the life of a screen component: linked to an activity, added, changed, removed and
 * given its view, with the component always passed as a plain Object.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Hears what happens to a component of a screen, such as a fragment: tied to an Activity, added, changed, removed,
 * and given its view.
 */
interface ViewEventListener {
    void onActivity(Object component, Activity activity);

    void onAdded(Object component);

    void onChanged(Object component);

    void onRemoved(Object component);

    void onView(Object component, View view);
}
