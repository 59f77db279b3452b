/*
 * Holds two fixed flags, whether storage is enabled and whether state syncs across processes, plus
 * a thread-safe registry of reporters by name. The check methods only log a warning and never stop
 * the caller. The owner thread is the main thread, and storage work is expected to run elsewhere.
 */
package com.apptimize;

import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether the SDK may use its storage, and which thread owns it.
 */
class SettingsSnapshot {
    private static final String TAG = SettingsSnapshot.class.getSimpleName();

    // Read by the message switches' branches; false.
    static boolean fallThrough;

    private final boolean enabled;
    // The parts' reporters, by the part's class name.
    private final Map<String, EventReporter> reporters = new ConcurrentHashMap<String, EventReporter>();
    private final boolean syncEnabled;

    SettingsSnapshot(boolean enabled, boolean syncEnabled) {
        this.enabled = enabled;
        this.syncEnabled = syncEnabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isWritable() {
        // Writability follows the same enabled flag as isEnabled, so the two always agree.
        return enabled;
    }

    // Whether state is kept in step with the app's other processes.
    boolean isSyncEnabled() {
        return syncEnabled;
    }

    boolean isOwnerThread() {
        // True exactly when the calling thread's looper is the main looper; a thread without a
        // looper gets null and so false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    void checkAccess() {
        if (!enabled) {
            // The warning is only logged; the storage work goes on.
            Logger.warn(TAG, "Storage is used while it is disabled");
        }
    }

    // Storage work runs off the main thread.
    void checkThread() {
        if (isOwnerThread()) {
            // Warns when on the main thread, since that is what isOwnerThread checks.
            Logger.warn(TAG, "Storage work on the main thread");
        }
    }

    void register(String name, EventReporter reporter) {
        // A second register under the same name replaces the first; ConcurrentHashMap rejects a
        // null name or reporter with a NullPointerException.
        reporters.put(name, reporter);
    }

    EventReporter getReporter(String name) {
        // Returns null when nothing is registered under the name.
        return reporters.get(name);
    }
}
