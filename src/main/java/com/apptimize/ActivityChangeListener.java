/*
 * Lets a caller hear onForeground and every change of the current activity.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityChangeListener {
    void onForeground();

    void onActivityChanged(Activity activity);
}
