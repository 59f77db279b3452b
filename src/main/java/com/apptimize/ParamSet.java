/*
 * Copies the given map into an unmodifiable one, so later changes to the caller's map don't show;
 * get returns null for an unknown name.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Parameters by name.
 */
public final class ParamSet {
    private final Map<String, Param<?>> params;

    ParamSet(Map<String, Param<?>> params) {
        this.params = Collections.unmodifiableMap(new HashMap<String, Param<?>>(params));
    }

    Param<?> get(String name) {
        return params.get(name);
    }
}
