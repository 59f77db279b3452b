/*
 * A dispatcher stage whose only step is store.flush, run every time the dispatcher runs its
 * stages.
 */
package com.apptimize;

/**
 * Publishes the store's checksum, so that the app's other processes fetch the state when theirs differs.
 */
class ConfigFetchHandler implements ConfigDispatcher.Stage {
    private final ConfigStore store;

    ConfigFetchHandler(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void run(ApptimizeServices storage) {
        store.flush();
    }
}
