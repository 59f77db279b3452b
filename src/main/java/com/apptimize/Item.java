/*
 * Wraps a JSONArray without copying it: toJson returns the same array that fromJson received, so a
 * change made through either shows in both.
 */
package com.apptimize;

import org.json.JSONArray;

/**
 * One entry of an item list, kept as the JSON array it came as.
 */
class Item {
    private final JSONArray values;

    private Item(JSONArray values) {
        this.values = values;
    }

    static Item fromJson(JSONArray values) {
        return new Item(values);
    }

    JSONArray toJson() {
        return values;
    }
}
