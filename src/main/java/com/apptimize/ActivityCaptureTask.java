/*
 * Deferred screen capture: when run, it hands the stored listener, activity and bitmap to
 * LoadListener.captureScreen.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ActivityCaptureTask extends AbstractTask {

    final LoadListener loadListener;
    final Activity activity;
    final Bitmap shotBitmap;

    ActivityCaptureTask(LoadListener loadListener_, Activity activity_, Bitmap bitmap) {
        loadListener = loadListener_;
        activity = activity_;
        shotBitmap = bitmap;
    }

    @Override
    public void run() {
        // Passes null for the view hierarchy and true for the final flag, where
        // ViewHierarchyCaptureTask passes its hierarchy and false.
        LoadListener.captureScreen(loadListener, activity, shotBitmap, null, true);
    }
}
