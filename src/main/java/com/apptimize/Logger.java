/*
 * Sends every level through one print method, which calls Log.println with the given tag and
 * appends the throwable's text on a new line when a throwable is given. Only error, warn and info
 * accept a throwable; debug and verbose log a message alone.
 */
package com.apptimize;

import android.util.Log;

/**
 * The SDK's log: every level goes to {@link android.util.Log}.
 */
final class Logger {

    private Logger() {
    }

    private static void print(int priority, String tag, String message, Throwable throwable) {
        // With a throwable the logged text is the message, a newline, then ObjectUtil.describe's
        // output; with null the message is logged alone.
        Log.println(priority, tag, throwable == null ? message : message + '\n' + stackTraceOf(throwable));
    }

    static String stackTraceOf(Throwable throwable) {
        return ObjectUtil.describe(throwable);
    }

    // Error level.
    static void error(String tag, String message) { print(Log.ERROR, tag, message, null); }
    static void error(String tag, String message, Throwable t) { print(Log.ERROR, tag, message, t); }

    // Warning level.
    static void warn(String tag, String message) { print(Log.WARN, tag, message, null); }
    static void warn(String tag, String message, Throwable t) { print(Log.WARN, tag, message, t); }

    // Info level.
    static void info(String tag, String message) { print(Log.INFO, tag, message, null); }
    static void info(String tag, String message, Throwable t) { print(Log.INFO, tag, message, t); }

    // Debug level.
    static void debug(String tag, String message) { print(Log.DEBUG, tag, message, null); }

    // Verbose level.
    static void verbose(String tag, String message) { print(Log.VERBOSE, tag, message, null); }
}
