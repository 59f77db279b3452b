/*
 * Static helpers for variable keys and quoting, plus int flags that default to zero.
 */
package com.apptimize;

/**
 * Names built from a variable's parts, and flags read by the code's branches.
 */
final class Constants {
    static int singlePass;
    static int flowFlag;
    static int flags;

    private Constants() {
    }

    // The key under which a variable of this type is known.
    static String fullName(String type, String nestedType, String name) {
        // For example, ("list", "string", "tags") gives "tags:list<string>", and ("int", null,
        // "count") gives "count:int".
        return name + ':' + type + (nestedType == null ? "" : "<" + nestedType + ">");
    }

    static String quote(String value) {
        // No escaping is done, so a quote inside value passes through unchanged.
        return "\"" + value + "\"";
    }
}
