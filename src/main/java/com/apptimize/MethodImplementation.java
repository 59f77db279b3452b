/*
 * HashMap filled once in the constructor: the type's simple name goes under CLASS and the kind
 * under KIND. A non-null index adds its text under INDEX, for example "2"; a null index leaves
 * INDEX out.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * The attributes of the selector step that describes a view: its class, its kind and its place among its parent's
 * children.
 */
class MethodImplementation extends HashMap<String, String> {
    MethodImplementation(String kind, Class<?> type, Class<?> owner, Integer index) {
        put(SelectorFactory.CLASS, type.getSimpleName());
        put(SelectorFactory.KIND, kind);
        if (index != null) {
            put(SelectorFactory.INDEX, index.toString());
        }
    }
}
