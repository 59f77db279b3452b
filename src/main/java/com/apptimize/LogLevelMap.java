/*
 * Fills the table once, when the class is loaded, giving VERBOSE through ERROR the numbers 1 to 5
 * by their ordinal.
 */
package com.apptimize;

/**
 * Maps each {@link ApptimizeOptions.LogLevel} ordinal to a fixed index used when switching on the level.
 */
class LogLevelMap {
    /**
     * Sized from the runtime enum, so every ordinal has a slot; any level not set below keeps 0.
     */
    static final int[] logLevelIndex = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        // Each NoSuchFieldError catch lets loading go on if the enum lacks that constant.
        try {
            logLevelIndex[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelIndex[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelIndex[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelIndex[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            logLevelIndex[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
    }
}
