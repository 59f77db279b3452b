/*
 * Builds an event that stores one count taken from its builder and writes it as its only JSON
 * field. writeExtras adds nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class CountEvent extends BaseEvent {
    private int count;

    public static CountEventBuilder<?> createCountFactory() {
        return new CountEventFactory(ClientSettings.COUNT);
    }

    protected CountEvent(final CountEventBuilder<?> builder) {
        super(builder);

        // The count is read once at construction.
        count = CountEventBuilder.countOf(builder);
    }

    @Override
    protected void writeFields(JSONObject writer) throws JSONException {
        writer.put("", count);
    }

    @Override
    protected void writeExtras(JSONObject writer) throws JSONException {
        // nothing
    }
}
