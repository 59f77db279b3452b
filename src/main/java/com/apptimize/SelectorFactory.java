package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The selector step that describes a view: its class, its kind and its place among its parent's children.
 */
final class SelectorFactory {
    static final String CLASS = "class";
    static final String KIND = "kind";
    static final String INDEX = "index";

    private SelectorFactory() {
    }

    static Selector create(Class<?> type, String kind, Integer index) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put(CLASS, type.getSimpleName());
        attributes.put(KIND, kind);
        if (index != null) {
            attributes.put(INDEX, index.toString());
        }
        return new Selector(attributes);
    }
}
