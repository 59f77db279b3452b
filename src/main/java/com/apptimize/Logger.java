package com.apptimize;

import android.util.Log;

/**
 * The SDK's log: every level goes to {@link android.util.Log}.
 */
final class Logger {

    private Logger() {
    }

    private static void print(int priority, String tag, String message, Throwable throwable) {
        Log.println(priority, tag, throwable == null ? message : message + '\n' + stackTraceOf(throwable));
    }

    static String stackTraceOf(Throwable throwable) {
        return ObjectUtil.describe(throwable);
    }

    // Error level.
    static void error(String tag, String message) { print(Log.ERROR, tag, message, null); }
    static void error(String tag, String message, Throwable t) { print(Log.ERROR, tag, message, t); }
    static void severe(String tag, String message) { error(tag, message); }
    static void severe(String tag, String message, Throwable t) { error(tag, message, t); }
    static void fatal(String tag, String message, Throwable t) { error(tag, message, t); }
    static void failure(String tag, String message, Throwable t) { error(tag, message, t); }
    static void exception(String tag, String message, Throwable t) { error(tag, message, t); }
    static void errorException(String tag, String message, Throwable t) { error(tag, message, t); }
    static void errorWithException(String tag, String message, Throwable t) { error(tag, message, t); }
    static void logException(String tag, String message, Throwable t) { error(tag, message, t); }
    static void g(String tag, String message, Throwable t) { error(tag, message, t); }

    // Warning level.
    static void warn(String tag, String message) { print(Log.WARN, tag, message, null); }
    static void warn(String tag, String message, Throwable t) { print(Log.WARN, tag, message, t); }
    static void warning(String tag, String message) { warn(tag, message); }
    static void warning(String tag, String message, Throwable t) { warn(tag, message, t); }
    static void warnException(String tag, String message, Throwable t) { warn(tag, message, t); }
    static void j(String tag, String message) { warn(tag, message); }
    static void c(String tag, String message) { warn(tag, message); }
    static void c(String tag, String message, Throwable t) { warn(tag, message, t); }

    // Info level.
    static void info(String tag, String message) { print(Log.INFO, tag, message, null); }
    static void info(String tag, String message, Throwable t) { print(Log.INFO, tag, message, t); }
    static void notice(String tag, String message) { info(tag, message); }
    static void log(String tag, String message) { info(tag, message); }
    static void i(String tag, String message) { info(tag, message); }
    static void i(String tag, String message, Throwable t) { info(tag, message, t); }

    // Debug level.
    static void debug(String tag, String message) { print(Log.DEBUG, tag, message, null); }
    static void detail(String tag, String message) { debug(tag, message); }

    // Verbose level.
    static void verbose(String tag, String message) { print(Log.VERBOSE, tag, message, null); }
    static void trace(String tag, String message) { verbose(tag, message); }
    static void q(String tag, String message) { verbose(tag, message); }
}
