/*
 * On its first stage run, reads the stored results and installs them as the store's state.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the stored results into the store, once.
 */
class ConfigLoadHandler implements ConfigDispatcher.Stage {
    private final ConfigStore store;
    private final SettingsProvider settingsProvider;
    private boolean loaded;

    ConfigLoadHandler(ConfigStore store, SettingsProvider settingsProvider) {
        this.store = store;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public void run(ApptimizeServices storage) {
        if (loaded) {
            return;
        }
        // Set before reading, so a run that finds nothing or fails to parse is not retried on
        // later dispatches.
        loaded = true;
        JSONObject json = storage.read();
        if (json == null) {
            return;
        }
        try {
            ServerConfig state = ServerConfig.fromJson(json, settingsProvider);
            // State and lastVersion change together under the store's lock.
            synchronized (store) {
                store.state = state;
                store.lastVersion = state.getVersion();
            }
        } catch (JSONException e) {
            // On a parse error, the store keeps its earlier state.
            settingsProvider.getContext().report(EventType.JSON_ERROR, e);
        }
    }
}
