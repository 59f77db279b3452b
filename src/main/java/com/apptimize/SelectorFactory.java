/*
 * Names the attribute keys for a view's class, kind and index, and gets the selector step for a
 * given class, kind and place from the method cache.
 */
package com.apptimize;

/**
 * The selector step that describes a view: its class, its kind and its place among its parent's children.
 */
final class SelectorFactory {
    static final String CLASS = "class";
    static final String KIND = "kind";
    static final String INDEX = "index";

    private SelectorFactory() {
    }

    // Selectors don't change, so one is kept for each class, kind and place.
    static Selector create(Class<?> type, String kind, Integer index) {
        // The arguments reach the cache in the order kind, type, null, index.
        return MethodCache.resolve(kind, type, null, index);
    }
}
