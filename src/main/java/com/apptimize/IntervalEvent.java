/*
 * Builds an event holding a start time and an end time in milliseconds, read from its builder, and
 * writes both as JSON fields. writeExtras adds nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class IntervalEvent extends BaseEvent {
    private long startMillis;
    private long endMillis;

    public static IntervalEventBuilder<?> createIntervalFactory() {
        return new IntervalEventFactory(ClientSettings.INTERVAL);
    }

    protected IntervalEvent(final IntervalEventBuilder<?> builder) {
        super(builder);

        // Start and end are read separately, and nothing here checks that the end comes after the
        // start.
        startMillis = IntervalEventBuilder.gapStartOf(builder);
        endMillis = IntervalEventBuilder.gapEndOf(builder);
    }

    @Override
    protected void writeFields(JSONObject writer) throws JSONException {
        // Start is put before end.
        writer.put("", startMillis);
        writer.put("", endMillis);
    }

    @Override
    protected void writeExtras(JSONObject writer) throws JSONException {
        // nothing
    }
}
