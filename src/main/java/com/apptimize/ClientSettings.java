/*
 * getName lowercases with Locale.ROOT so the result is the same under every device locale; for
 * example, EMPTY_JSON gives "empty_json".
 */
package com.apptimize;

import java.util.Locale;

/**
 * The kinds of events the SDK records, each written under its own name.
 */
enum ClientSettings {
    SETTINGS,
    ATTRIBUTED,
    COUNT,
    INTERVAL,
    TIMING,
    NAMED,
    TAGGED,
    ITEMS,
    LIST,
    MAP,
    SESSION,
    EMPTY_JSON;

    String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
