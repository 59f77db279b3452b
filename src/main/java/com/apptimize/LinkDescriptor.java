/*
 * JSON object filled in at construction from a view. "id" is always written, and "idName" only
 * when the view has a real id. An id with no resource entry, such as one from View.generateViewId,
 * makes getResourceEntryName throw NotFoundException; that is logged, and the object keeps just
 * "id".
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What ties a view to the app's code: its id and the id's resource name.
 */
class LinkDescriptor extends JSONObject {
    LinkDescriptor(ViewBinder binder, View view) {
        try {
            put("id", view.getId());
            if (view.getId() != View.NO_ID) {
                put("idName", view.getResources().getResourceEntryName(view.getId()));
            }
        } catch (JSONException | Resources.NotFoundException e) {
            Logger.debug(ViewBinder.TAG, "No resource name for view id " + view.getId());
        }
    }
}
