/*
 * Helpers that read where a view sits in its window and how it is displayed, for placing views and
 * reporting their state.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a view lies in its window, and how it is shown.
 */
final class ViewGeometry {
    private ViewGeometry() {
    }

    // What must be added to the view's left and top to have its place in the window.
    static Point getOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Example: a view at left 10, top 20 in a parent placed at (100, 50) in the window reports
        // (110, 70), giving an offset of (100, 50).
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    static JSONObject describe(View view) throws JSONException {
        // Visibility goes in as the raw int constant.
        return new JSONObject().put("visibility", view.getVisibility()).put("alpha", (double) view.getAlpha())
                .put("scrollX", view.getScrollX()).put("scrollY", view.getScrollY());
    }
}
