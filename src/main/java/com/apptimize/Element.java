package com.apptimize;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image as a view property's value, with the metadata its JSON carries. Each kind names its two roles in one of
 * two ways; the other name leads to it.
 */
abstract class Element {
    static final String METADATA = "metadata";

    private final Map<String, Object> metadata = new HashMap<String, Object>();

    Element(Element source) {
        if (source != null) {
            metadata.putAll(source.metadata);
        }
    }

    public abstract String getTypeName();

    // Puts the image's drawable in the store.
    public void drawTo(DrawableStore store) {
        attach(store);
    }

    public void attach(DrawableStore store) {
        drawTo(store);
    }

    // The drawable to show; the donor is the value the view had.
    public Drawable getDrawable(Element donor) {
        return createDrawable(donor);
    }

    public Drawable createDrawable(Element donor) {
        return getDrawable(donor);
    }

    void applyMetadata(Map<String, Object> values) {
        metadata.putAll(values);
    }

    void writeTo(JSONObject json) {
        try {
            json.put(METADATA, new JSONObject(metadata));
        } catch (JSONException e) {
            throw new BindingException();
        }
    }
}
