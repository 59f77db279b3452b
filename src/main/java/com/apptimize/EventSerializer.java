/*
 * Node that can report a timestamp and turn its snapshots and its events into JSON arrays for a
 * given evaluation context.
 */
package com.apptimize;

import org.json.JSONArray;

public interface EventSerializer extends Node {

    public JSONArray serializeSnapshots(final EvalContext evalContext);

    public Long getTimestamp();

    public JSONArray serializeEvents(final EvalContext evalContext);

}
