/*
 * Deferred capture that keeps a view hierarchy with the bitmap. When run, it calls
 * LoadListener.captureScreen with the stored listener, activity, bitmap and hierarchy.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ViewHierarchyCaptureTask extends AbstractTask {

    final LoadListener loadListener;
    final Activity activity;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ViewHierarchyCaptureTask(LoadListener loadListener_, Activity activity_, Bitmap bitmap, JSONArray jsonArray) {
        loadListener = loadListener_;
        activity = activity_;
        shotBitmap = bitmap;
        viewHierarchy = jsonArray;
    }

    @Override
    public void run() {
        // Passes the hierarchy and false, where ActivityCaptureTask passes null and true.
        LoadListener.captureScreen(loadListener, activity, shotBitmap, viewHierarchy, false);
    }
}
