/*
 * Turns org.json trees into LinkedHashMap and ArrayList trees, recursing through nested objects
 * and arrays, and wraps maps and lists back into JSONObject and JSONArray. valuesEqual compares
 * two values by their JSON meaning rather than by Java type.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between org.json values and plain maps and lists.
 */
final class JsonHelper {

    private JsonHelper() {
    }

    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> toMap(JSONObject json) throws JSONException {
        Map<K, V> map = new LinkedHashMap<K, V>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put((K) key, (V) fromJson(json.get(key)));
        }
        return map;
    }

    static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    /**
     * Recurses into objects and arrays. JSONObject.NULL becomes a Java null and any other value is
     * returned unchanged, so {"a":[1,null]} becomes {a=[1, null]}.
     */
    static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        return value == JSONObject.NULL ? null : value;
    }

    static JSONObject toJson(Map<?, ?> map) {
        return new JSONObject(map);
    }

    /**
     * Gives the same result as toJson.
     */
    static JSONObject toJsonObject(Map<?, ?> map) {
        return toJson(map);
    }

    static JSONArray toJsonArray(List<?> list) {
        return new JSONArray(list);
    }

    // Equal as JSON values: numbers by value, objects and arrays by content.
    static boolean valuesEqual(Object a, Object b) {
        // Compared as doubles, so Integer 1 and Double 1.0 are equal.
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof JSONObject || a instanceof JSONArray) {
            // Compared by their JSON text; a null b never matches.
            return b != null && a.toString().equals(b.toString());
        }
        return ObjectUtil.equal(a, b);
    }
}
