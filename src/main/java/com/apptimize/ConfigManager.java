/*
 * Owns the sync thread and the static handle that other code uses to reach it. start publishes
 * this instance in sdkConfig before starting the thread, so reports raised from the thread find a
 * manager. stop only interrupts the thread. dispatch posts every task to the serial thread
 * whatever target it is given, and the static helpers turn a query or a thread into a text pair.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the SDK's periodic sync: a thread that fetches the config again each interval and watches that the main
 * thread and the SDK's dispatcher thread still run; a frozen one is reported with its stack.
 */
class ConfigManager {
    static final String TAG = ConfigManager.class.getSimpleName();
    static final int DEFAULT_POLL_INTERVAL = 60000;

    // The running sync, which frozen-thread reports go through.
    static volatile ConfigManager sdkConfig;

    private final SettingsProvider settingsProvider;
    private final ConfigSyncThread thread;

    ConfigManager(SettingsProvider settingsProvider, int pollInterval) {
        this.settingsProvider = settingsProvider;
        this.thread = new ConfigSyncThread(this, pollInterval);
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
    }

    void start() {
        sdkConfig = this;
        thread.start();
    }

    void stop() {
        thread.interrupt();
    }

    ConfigManager getDispatcher() {
        return this;
    }

    void dispatch(DispatchTarget target, AbstractTask task) {
        settingsProvider.getSettings().post(Threads.SERIAL, task);
    }

    AppContext getContext() {
        return settingsProvider.getContext();
    }

    static ResultPair runQuery(Callable<ResultPair> query) {
        try {
            return query.call();
        } catch (Exception e) {
            // Any exception becomes a pair of its toString and an empty string, so callers always
            // get a result.
            return new ResultPair(e.toString(), "");
        }
    }

    // The state and stack of the thread with this name, or of none.
    static ResultPair describeThread(String name) {
        // Takes the first live thread whose name matches exactly, giving for example "main
        // RUNNABLE" and one stack frame per line. When none matches, the result is "<name> not
        // running" with an empty stack.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey().getName().equals(name)) {
                StringBuilder stack = new StringBuilder();
                for (StackTraceElement frame : entry.getValue()) {
                    stack.append(frame).append('\n');
                }
                return new ResultPair(name + ' ' + entry.getKey().getState(), stack.toString());
            }
        }
        return new ResultPair(name + " not running", "");
    }
}
