package com.apptimize;

/**
 * What a selector step is matched in.
 */
class BindingContext {

    boolean valueMatches(String key, String expected, String actual) {
        return expected == null ? actual == null : expected.equals(actual);
    }
}
