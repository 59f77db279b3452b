package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects named parameters and builds a ParamSet from them.
 */
public class ParamsBuilder {
    private Map<String, Param<?>> params = new HashMap<String, Param<?>>();

    /**
     * Adds a parameter under the given name.
     * @param name The parameter name.
     * @param param The parameter.
     * @return This ParamsBuilder - to allow chaining.
     */
    public ParamsBuilder put(String name, Param<?> param) {
        params.put(name, param);
        return this;
    }

    /**
     * Creates a ParamSet from the parameters added so far.
     * @return The built ParamSet.
     */
    public ParamSet build() {
        return new ParamSet(params);
    }
}
