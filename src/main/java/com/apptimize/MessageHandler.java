/*
 * One method per preview command; all of them except handleFinish receive the command's data as a
 * JSONObject.
 */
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
}
