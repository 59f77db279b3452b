/*
 * Builds an event holding three timestamps read from an EventBuilder and writes them as three JSON
 * fields in order. writeExtras adds nothing.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class TimingEvent extends BaseEvent {
    private long firstTimestamp;
    private long secondTimestamp;
    private long thirdTimestamp;

    public static EventBuilder<?> createTimingFactory() {
        // Unlike the other event factories, this one returns a WrappedRequestBuilder typed as
        // EventBuilder.
        return new WrappedRequestBuilder(ClientSettings.TIMING);
    }

    protected TimingEvent(final EventBuilder<?> builder) {
        super(builder);

        // The three timestamps are copied at construction, in the same order in which writeFields
        // puts them.
        firstTimestamp = EventBuilder.firstTimestampOf(builder);
        secondTimestamp = EventBuilder.secondTimestampOf(builder);
        thirdTimestamp = EventBuilder.thirdTimestampOf(builder);
    }

    @Override
    protected void writeFields(JSONObject writer) throws JSONException {
        writer.put("", firstTimestamp);
        writer.put("", secondTimestamp);
        writer.put("", thirdTimestamp);
    }

    @Override
    protected void writeExtras(JSONObject writer) throws JSONException {
        // nothing
    }
}
