/*
 * Removes one live change as a task: run passes the JSON object, held as given, to the remove
 * method of the store held by the adapter's holder.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Removes a live change the dashboard withdrew from the screen's store.
 */
class RemoveTask extends AbstractTask {
    private final UserEventAdapter adapter;
    private final JSONObject data;

    RemoveTask(UserEventAdapter adapter, JSONObject data) {
        this.adapter = adapter;
        this.data = data;
    }

    @Override
    public void run() {
        adapter.holder.store.remove(data);
    }
}
