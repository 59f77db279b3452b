/*
 * Keeps the JSON given at construction. The adapter's holder and store are looked up only when the
 * task runs.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Adds a live change the dashboard sent to the screen's store.
 */
class AddTask extends AbstractTask {
    private final UserEventAdapter adapter;
    private final JSONObject data;

    AddTask(UserEventAdapter adapter, JSONObject data) {
        this.adapter = adapter;
        this.data = data;
    }

    @Override
    public void run() {
        adapter.holder.store.update(data);
    }
}
