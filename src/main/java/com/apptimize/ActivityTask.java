/*
 * One unit of work that needs the activity it runs against.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Work done on an activity.
 */
interface ActivityTask {
    void run(Activity activity);
}
