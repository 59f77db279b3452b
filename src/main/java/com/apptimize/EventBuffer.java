/*
 * Buffers each event's JSON and writes it in its own database transaction straight away, then
 * clears the buffer once that write has committed. All state sits under this object's lock, so
 * add, writeTo and the clear can't interleave across threads. Once stop is called, add drops
 * events.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The events the sender commits, written to the database as they come so that they survive a restart.
 */
class EventBuffer {
    private final EventTracker tracker;
    private final List<JSONObject> pending = new ArrayList<JSONObject>();
    private boolean stopped;

    EventBuffer(EventTracker tracker) {
        this.tracker = tracker;
    }

    synchronized void add(BaseEvent event) {
        if (stopped) {
            return;
        }
        try {
            pending.add(event.toJson());
        } catch (JSONException e) {
            Logger.error(EventTracker.TAG, "Can't store an event", e);
            return;
        }
        DatabaseTransaction writer = tracker.databaseProvider.get().openWriter();
        try {
            writeTo(writer);
            writer.markSuccessful();
        } finally {
            writer.end();
        }
        // Skipped if the write throws, so those events stay buffered and are written again with
        // the next add.
        onBatchCommitted();
    }

    // Writes the buffered events within the given transaction.
    synchronized void writeTo(DatabaseTransaction writer) {
        for (JSONObject event : pending) {
            writer.insert(event);
        }
    }

    synchronized void onBatchCommitted() {
        pending.clear();
    }

    synchronized int pendingCount() {
        return pending.size();
    }

    // Asks for an upload now.
    void sendNow() {
        ApptimizeManager manager = Apptimize.instance;
        if (manager != null) {
            manager.getDataStore().envHost.triggerUpload();
        }
    }

    synchronized void stop() {
        stopped = true;
    }
}
