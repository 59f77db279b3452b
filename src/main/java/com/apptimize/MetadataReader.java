/*
 * Returns the object under Element.METADATA as a map, or an empty immutable map when that key is
 * missing or does not hold an object. A JSONException becomes BindingException.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the metadata an image value's JSON carries beside its URI.
 */
final class MetadataReader {
    private MetadataReader() {
    }

    static Map<String, Object> read(JSONObject json) {
        JSONObject metadata = json.optJSONObject(Element.METADATA);
        try {
            return metadata == null ? Collections.<String, Object>emptyMap() : JsonHelper.<String, Object>toMap(metadata);
        } catch (JSONException e) {
            throw new BindingException();
        }
    }
}
