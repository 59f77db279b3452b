/*
 * Base of image values: subclasses supply the type name, store their drawable and choose the one
 * to show. This class carries a metadata map that can copy from a source element, merge new values
 * and be written under the metadata key.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image as a view property's value, with the metadata its JSON carries.
 */
abstract class Element {
    static final String METADATA = "metadata";

    private final Map<String, Object> metadata = new HashMap<String, Object>();

    Element(Element source) {
        // A null source leaves the metadata empty.
        if (source != null) {
            metadata.putAll(source.metadata);
        }
    }

    public abstract String getTypeName();

    // Puts the image's drawable in the store.
    public abstract void drawTo(DrawableStore store);

    // The drawable to show; the donor is the value the view had.
    public abstract Drawable getDrawable(Element donor);

    void applyMetadata(Map<String, Object> values) {
        // Keys already present are overwritten by the new values.
        metadata.putAll(values);
    }

    void writeTo(JSONObject json) {
        try {
            json.put(METADATA, new JSONObject(metadata));
        } catch (JSONException e) {
            // The checked JSON failure is rethrown as BindingException, so callers handle no
            // checked exception.
            throw new BindingException();
        }
    }
}
