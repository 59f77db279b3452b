/*
 * A dispatcher stage that writes the store's current state, as JSON, to the storage node on each
 * run.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Writes the store's results to storage while storage may be written.
 */
class ConfigSaveHandler implements ConfigDispatcher.Stage {
    private final ConfigStore store;
    private final SettingsProvider settingsProvider;

    ConfigSaveHandler(ConfigStore store, SettingsProvider settingsProvider) {
        this.store = store;
        this.settingsProvider = settingsProvider;
    }

    @Override
    public void run(ApptimizeServices storage) {
        // Returns without writing or reporting, so nothing is saved until a later run finds
        // storage writable.
        if (!settingsProvider.getStorage().isWritable()) {
            return;
        }
        try {
            storage.write(store.getState().toJson());
        } catch (JSONException e) {
            settingsProvider.getContext().report(EventType.JSON_ERROR, e);
        }
    }
}
