package com.apptimize;

import org.json.JSONObject;

/**
 * Carries out the dashboard's preview commands.
 */
interface MessageHandler {
    void refresh();

    void handle(JSONObject message);

    void show(JSONObject message);

    void apply(JSONObject message);

    void update(JSONObject message);

    void load(JSONObject message);

    void select(JSONObject message);
}
