/*
 * Lets callers ask for the activity in front and whether the app is in the foreground.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Something that knows whether the app is in front and which activity is.
 */
interface AppLifecycleSource {
    Activity getCurrentActivity();

    boolean isInForeground();
}
