/*
 * Holds the current stored session in memory and mirrors it to a storage node. The constructor
 * loads whatever is stored and drops it if it can't be read. setState replaces the session and
 * hands it to persist, which writes or deletes the stored copy when storage is writable. The local
 * flag only changes the wording of the warning.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the stored session: the SDK's own one, or the local one a preview puts in its place.
 */
class StateStore {
    private static final String TAG = StateStore.class.getSimpleName();

    private final ApptimizeServices storage;
    private final SettingsProvider settingsProvider;
    private final boolean local;
    private StoredState state;

    StateStore(NodeProvider nodeProvider, SettingsProvider settingsProvider, boolean local) {
        this.storage = nodeProvider.getNode();
        this.settingsProvider = settingsProvider;
        this.local = local;
        // Loaded once at construction; later changes that others make to the stored copy are not
        // read again.
        this.state = load();
    }

    private StoredState load() {
        JSONObject json = storage.read();
        if (json == null) {
            // Nothing stored means no session, not an error.
            return null;
        }
        try {
            return StoredState.fromJson(json, settingsProvider);
        } catch (JSONException | SdkException e) {
            Logger.warn(TAG, "Dropping an unreadable " + (local ? "local " : "") + "session", e);
            // An unreadable copy is deleted so the next start doesn't fail on it again.
            storage.delete();
            return null;
        }
    }

    synchronized StoredState getState() {
        return state;
    }

    synchronized void setState(StoredState newState) {
        state = newState;
        // The copy in memory changes even when persist then skips writing.
        persist();
    }

    // Writes the session, or removes the stored one when there is none.
    synchronized void persist() {
        if (!settingsProvider.getStorage().isWritable()) {
            // When storage isn't writable nothing is written or deleted, so the stored copy may
            // lag behind the one in memory.
            return;
        }
        if (state == null) {
            // A null state deletes the record instead of writing an empty one, so a later load
            // finds nothing.
            storage.delete();
            return;
        }
        try {
            storage.write(state.toJson());
        } catch (JSONException e) {
            // A failed serialization is reported, and the old stored copy stays.
            settingsProvider.getContext().report(EventType.JSON_ERROR, e);
        }
    }

    // The stored copy no longer outlives this run of the app; the session in memory stays.
    synchronized void markStale() {
        // Deletes whether or not storage is writable, unlike persist.
        storage.delete();
    }
}
