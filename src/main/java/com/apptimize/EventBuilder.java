/*
 * Holds three longs for a TimingEvent; the setters chain through the self type, and buildEvent
 * passes the builder to TimingEvent, which reads the values through the static accessors.
 */
package com.apptimize;

/**
 * Builds the timing event of an upload: the server's time and the offsets of the batch's first and last events.
 */
abstract class EventBuilder<T extends EventBuilder<T>> extends RequestBuilder<T, TimingEvent> {
    private long serverTime;
    private long firstOffset;
    private long lastOffset;

    EventBuilder(ClientSettings settings) {
        super(settings);
    }

    T withServerTime(long serverTime) {
        this.serverTime = serverTime;
        return self();
    }

    T withFirstOffset(long firstOffset) {
        this.firstOffset = firstOffset;
        return self();
    }

    T withLastOffset(long lastOffset) {
        this.lastOffset = lastOffset;
        return self();
    }

    /**
     * The accessors follow the setters' order: first is the server time, second the first offset,
     * third the last offset; each is 0 until set.
     */
    static long firstTimestampOf(EventBuilder<?> builder) {
        return builder.serverTime;
    }

    static long secondTimestampOf(EventBuilder<?> builder) {
        return builder.firstOffset;
    }

    static long thirdTimestampOf(EventBuilder<?> builder) {
        return builder.lastOffset;
    }

    @Override
    public TimingEvent buildEvent() {
        return new TimingEvent(this);
    }
}
