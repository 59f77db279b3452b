package com.apptimize;

import org.json.JSONObject;

/**
 * Carries out the dashboard's preview commands.
 */
interface MessageHandler {
    void handleUpdate(JSONObject data);

    void handleClear(JSONObject data);

    void handleAdd(JSONObject data);

    void handleReset(JSONObject data);

    void handleRemove(JSONObject data);

    void handleSync(JSONObject data);

    void handleFinish();

    // The dashboard's commands, as EventQueue routes them.
    default void refresh() {
        handleFinish();
    }

    default void handle(JSONObject message) {
        handleClear(message);
    }

    default void show(JSONObject message) {
        handleAdd(message);
    }

    default void apply(JSONObject message) {
        handleSync(message);
    }

    default void update(JSONObject message) {
        handleUpdate(message);
    }

    default void load(JSONObject message) {
        handleReset(message);
    }

    default void select(JSONObject message) {
        handleRemove(message);
    }
}
