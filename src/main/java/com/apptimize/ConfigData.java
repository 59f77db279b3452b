/*
 * Holds a kind, a version and a settings object in final fields. getLabel gives "sdk" or "app"
 * whatever the device locale.
 */
package com.apptimize;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A configuration of one kind, with its version and settings.
 */
final class ConfigData {
    enum Kind {
        SDK,
        APP;

        String getLabel() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    final Kind kind;
    final int version;
    final JSONObject settings;

    ConfigData(Kind kind, int version, JSONObject settings) {
        this.kind = kind;
        this.version = version;
        this.settings = settings;
    }
}
