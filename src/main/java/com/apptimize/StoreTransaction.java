/*
 * Gives access to the stored events inside one transaction: reading by id, listing, counting,
 * inserting and removing events, with calls to mark the transaction successful and to end it.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * One transaction on the stored events.
 */
interface StoreTransaction {
    void markSuccessful();

    void end();

    String getValue(String id);

    List<JSONObject> getObjects();

    int getCount();

    JSONObject getObject();

    void insert(JSONObject event);

    void removeEvents(List<JSONObject> events);
}
