/*
 * Routes incoming messages to the shared ScreenRoot: store updates, scheduled tasks and reloads.
 */
package com.apptimize;

import org.json.JSONObject;

class UserEventAdapter implements MessageHandler {
    final ScreenRoot holder;

    UserEventAdapter(ScreenRoot h) {
        holder = h;
    }

    @Override
    public void handleUpdate(JSONObject data) {
        holder.store.update(data);
    }

    @Override
    public void handleClear(JSONObject data) {
        holder.store.clear();
    }

    /**
     * Adds run immediately, while removals wait until the scheduler is active.
     */
    @Override
    public void handleAdd(JSONObject data) {
        holder.scheduler.runNow(new AddTask(this, data));
    }

    @Override
    public void handleReset(JSONObject data) {
        holder.reload();
    }

    @Override
    public void handleRemove(JSONObject data) {
        holder.scheduler.runWhenActive(new RemoveTask(this, data));
    }

    @Override
    public void handleSync(JSONObject data) {
        holder.store.apply(data);
    }

    /**
     * Reloads the root before marking the store complete.
     */
    @Override
    public void handleFinish() {
        holder.reload();
        holder.store.complete();
    }
}
