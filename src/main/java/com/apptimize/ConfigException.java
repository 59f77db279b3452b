/*
 * Unchecked, so callers need not declare it; only SDK code can construct one.
 */
package com.apptimize;

/**
 * A setting the app gave the SDK that it can't use.
 */
public class ConfigException extends RuntimeException {
    ConfigException(String message) {
        super(message);
    }
}
