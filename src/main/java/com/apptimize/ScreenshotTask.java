/*
 * Turns a captured bitmap and view hierarchy into a screenshot JSON message, sends it, and
 * advances the listener's shot counter only after a successful send.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class ScreenshotTask extends AbstractTask {

    final LoadListener loadListener;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ScreenshotTask(LoadListener loadListener_, Bitmap bitmap, JSONArray jsonArray) {
        loadListener = loadListener_;
        shotBitmap = bitmap;
        viewHierarchy = jsonArray;
    }

    @Override
    public void run() {
        try {
            // The next index is only tentative: with shotIndex 4, the payload is built with 5, and
            // shotIndex becomes 5 only after sendJson returns.
            int i = loadListener.shotIndex + 1;
            JSONObject jsonObject = LoadListener.buildScreenshotJson(loadListener, shotBitmap, loadListener.screenState, i, viewHierarchy);

            if(jsonObject==null) {
                // A null payload means nothing is sent and shotIndex stays as it was.
                return;
            }

            LoadListener.sendJson(loadListener, jsonObject);
            loadListener.shotIndex = i;
        } catch (ErrorSignal e) {
            // An ErrorSignal from building or sending leaves shotIndex unchanged and asks the
            // retry handler to try again after 200.
            loadListener.retryHandler.retryAfter(200L);
        }
    }
}
