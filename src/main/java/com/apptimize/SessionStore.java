/*
 * Answers the dashboard link's questions about this user (ids, app version, attributes,
 * environment and a timestamp), mostly by asking the attached core. It also keeps the last results
 * set on it, and a list of listeners it tells after each reload. attach must be called before
 * reload, getUserId, getAttributes or select, since these go through the core field, which is null
 * until then.
 */
package com.apptimize;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the dashboard link tells the dashboard about this user's session: ids, app version, attributes and
 * environment, and the results the dashboard last set.
 */
class SessionStore {
    private ApptimizeCore core;
    private final Context context;
    private final String environment;
    private final List<SessionListener> listeners = new ArrayList<SessionListener>();
    /**
     * Guarded by this object's lock; it is set and read only through the synchronized accessors.
     */
    private EvalResult results;

    SessionStore(Context context, String environment) {
        this.context = context;
        this.environment = environment;
    }

    // The core whose session this is.
    void attach(ApptimizeCore core) {
        this.core = core;
    }

    synchronized void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    // Evaluates the experiments again and tells the listeners.
    void reload() {
        // The core refresh runs before any listener, so each onReload follows it.
        core.refreshWith("dashboard reload");
        List<SessionListener> toNotify;
        synchronized (this) {
            // Copying under the lock and calling outside it lets listeners be added during a
            // notification without a ConcurrentModificationException, and keeps the lock free
            // while they run.
            toNotify = new ArrayList<SessionListener>(listeners);
        }
        for (SessionListener listener : toNotify) {
            listener.onReload();
        }
    }

    synchronized void setResults(EvalResult results) {
        this.results = results;
    }

    synchronized EvalResult getResults() {
        return results;
    }

    String getUserId() {
        return core.getUserId();
    }

    String getDeviceId() {
        return DeviceId.get();
    }

    String getAppVersion() {
        return MainThreadPoster.getAppVersionName(context);
    }

    Map<String, Object> getAttributes() {
        return core.getAllAttributes();
    }

    String getEnvironment() {
        return environment;
    }

    long getTimestamp() {
        // Reads the wall clock at each call; nothing is stored.
        return System.currentTimeMillis();
    }

    // The user's attributes that pass the filter.
    Map<String, Object> select(ExperimentFilter filter) {
        // Builds a new map on each call; the user's attribute map is only read.
        Map<String, Object> selected = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : getAttributes().entrySet()) {
            // Only the key decides; values pass through unchanged, and a filter that accepts
            // nothing yields an empty map.
            if (filter.accepts(entry.getKey())) {
                selected.put(entry.getKey(), entry.getValue());
            }
        }
        return selected;
    }
}
