/*
 * The kinds of events an app can track. Each kind has a key and a prefix that its results are
 * counted under.
 */
package com.apptimize;

/**
 * The kinds of events an app tracks; each kind's results are counted under its own prefix.
 */
public enum AttributeType {
    /**
     * EVENT has an empty prefix, so plain events are counted without one; every other kind's
     * prefix is its key followed by a colon.
     */
    EVENT("event", ""),
    ANALYTICS("analytics", "analytics:"),
    PURCHASE("purchase", "purchase:"),
    PRODUCT("product", "product:"),
    CART("cart", "cart:");

    private final String key;
    private final String v3Prefix;

    AttributeType(String key, String v3Prefix) {
        this.key = key;
        this.v3Prefix = v3Prefix;
    }

    String getKey() {
        return key;
    }

    String getV3Prefix() {
        // The prefix that results of this kind are counted under.
        return v3Prefix;
    }
}
