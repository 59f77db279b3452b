/*
 * An immutable pair: a lifecycle step's name and the activity it happened to.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A step of an activity's lifecycle that a hook saw.
 */
final class Event {
    final String step;
    final Activity activity;

    Event(String step, Activity activity) {
        this.step = step;
        this.activity = activity;
    }
}
