/*
 * A Variable that also carries a test name and a method name. toJson writes both after the base
 * fields under the NAME and METHOD keys, and Variable.fromJson builds one whenever the METHOD key
 * is present.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The variant of a code-block test: the name of the test and the method that runs the variant.
 */
class TestConfig extends Variable {
    private final String name;
    private final String methodName;

    TestConfig(String name, String methodName, boolean useDefault, Object value, String type) {
        super(type, value, useDefault);
        this.name = name;
        this.methodName = methodName;
    }

    // The variant's method.
    String getMethodName() {
        return methodName;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return super.toJson().put(NAME, name).put(METHOD, methodName);
    }
}
