/*
 * Puts a view group's clipChildren flag and its layout mode, as the int constant, into a JSON
 * object.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a view group lays out and clips its children.
 */
final class ViewGroupUtil {
    private ViewGroupUtil() {
    }

    static JSONObject describe(ViewGroup group) throws JSONException {
        return new JSONObject().put("clipChildren", group.getClipChildren()).put("layoutMode", group.getLayoutMode());
    }
}
