package com.apptimize;

import org.json.JSONObject;

class UserEventAdapter implements JsonEventHandler {
    final ViewHolder holder;

    private UserEventAdapter(ViewHolder h) {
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

    @Override
    public void handleAdd(JSONObject data) {
        holder.executor.post(new AddTask(this, data));
    }

    @Override
    public void handleReset(JSONObject data) {
        holder.reset();
    }

    @Override
    public void handleRemove(JSONObject data) {
        holder.executor.postDeferred(new RemoveTask(this, data));
    }

    @Override
    public void handleSync(JSONObject data) {
        holder.sync.apply(data);
    }

    @Override
    public void handleFinish() {
        holder.reset();
        holder.store.complete();
    }
}
