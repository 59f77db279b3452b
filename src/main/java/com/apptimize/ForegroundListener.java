/*
 * Callbacks for going to the background, first coming to the foreground, and returning to it; the
 * last two receive the front activity.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hears the app go to the background and come to the foreground, and which activity is in front.
 */
interface ForegroundListener {
    void onBackground();

    void onForeground(Activity activity);

    void onReturnToForeground(Activity activity);
}
