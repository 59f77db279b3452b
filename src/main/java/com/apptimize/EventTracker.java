/*
 * Builds and holds what the sender shares: one database helper handed out by a supplier, a buffer
 * that writes through it, a pending store, and a storage supplier that asks the environment afresh
 * on every get. The sequence counter is plain state that both stamping methods advance before use.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * What the event sender works with: the serial executor that stores events, the buffer and database they go
 * to, the dashboard link that mirrors them, and the SDK's storage settings.
 */
class EventTracker {
    static final String TAG = EventTracker.class.getSimpleName();
    static boolean handlerThreadEnabled = true;

    final Executor storageExecutor = task -> Threads.SERIAL.submit(task);
    final EventBuffer eventQueue;
    final EventQueue eventProxy;
    final Supplier<DatabaseHelper> databaseProvider;
    final Supplier<SettingsSnapshot> runtime;
    final SettingsProvider environment;
    final PendingStore pendingStore;
    long sequenceNumber;

    EventTracker(Context context, EventQueue eventProxy, SettingsProvider environment) {
        final DatabaseHelper database = new DatabaseHelper(context);
        // The helper is made once here, so every get returns that same helper.
        this.databaseProvider = () -> database;
        this.runtime = environment::getStorage;
        this.environment = environment;
        this.eventProxy = eventProxy;
        // The buffer reaches the database through this tracker's supplier, which is already set by
        // this point.
        this.eventQueue = new EventBuffer(this);
        this.pendingStore = new PendingStore(context);
    }

    // Stamps a new event with the time it happens and its place in the sequence.
    static void stampEvent(EventTracker tracker, RequestBuilder<?, ?> builder) {
        long now = System.currentTimeMillis();
        // Pre-increment, so the first event gets sequence 1; start and end are the same instant.
        builder.withStartTime(now).withEndTime(now).withSequence(++tracker.sequenceNumber);
    }

    // Stamps a clock-gap event with its place in the sequence; its times are the gap's.
    static void stampSequence(EventTracker tracker, RequestBuilder<?, ?> builder) {
        builder.withSequence(++tracker.sequenceNumber);
    }

    // The events stored and still buffered; the buffer is read before the database, as EventBuffer.add takes them.
    int countEvents() {
        // After an add that finished, the buffer has been cleared, so this is normally 0 and the
        // table holds every stored event.
        int buffered = eventQueue.pendingCount();
        DatabaseTransaction reader = databaseProvider.get().openReader();
        try {
            return reader.getCount() + buffered;
        } finally {
            reader.end();
        }
    }
}
