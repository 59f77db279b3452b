/*
 * prepare always throws NoSuchFieldException naming the missing engine, so no call to it ever
 * returns normally.
 */
package com.apptimize;

/**
 * Stand-in for opening the platform's hidden reflection to the native hook engine: there is no engine here,
 * so there is nothing to open and every attempt reports the engine's missing field.
 */
final class ReflectionSupport {
    private ReflectionSupport() {
    }

    static void prepare(SettingsProvider settingsProvider) throws NoSuchFieldException, IllegalAccessException {
        throw new NoSuchFieldException("No native hook engine");
    }
}
