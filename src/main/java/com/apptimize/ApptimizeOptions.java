/*
 * Holds the options an app passes in: URL templates keyed by name and an optional device name,
 * each read through its getter.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Options an app sets up the SDK with.
 */
public class ApptimizeOptions {

    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    private final Map<String, String> urlTemplates = new HashMap<String, String>();
    private String deviceName;

    // URL templates that targeting rules name by key.
    public Map<String, String> getUrlTemplates() {
        // Callers get a read-only view of the template map: they can read it but cannot change it
        // through this getter.
        return Collections.unmodifiableMap(urlTemplates);
    }

    // The name this device shows under in the dashboard; null for the model's.
    public String getDeviceName() {
        return deviceName;
    }
}
