/*
 * Fluent builder holding a gap's start and end. buildEvent hands the whole builder to
 * IntervalEvent, which reads both values.
 */
package com.apptimize;

/**
 * Builds the event that records a jump back of the clock: the gap between the last time and the new one.
 */
abstract class IntervalEventBuilder<T extends IntervalEventBuilder<T>> extends RequestBuilder<T, IntervalEvent> {
    /**
     * Both values stay 0 until their setters are called.
     */
    private long gapStart;
    private long gapEnd;

    IntervalEventBuilder(ClientSettings settings) {
        super(settings);
    }

    /**
     * Returns self(), the subclass type, so chained calls keep the concrete builder type.
     */
    T withGapStart(long gapStart) {
        this.gapStart = gapStart;
        return self();
    }

    T withGapEnd(long gapEnd) {
        this.gapEnd = gapEnd;
        return self();
    }

    /**
     * Static readers for the private gap fields, so code outside the builder can read them.
     */
    static long gapStartOf(IntervalEventBuilder<?> builder) {
        return builder.gapStart;
    }

    static long gapEndOf(IntervalEventBuilder<?> builder) {
        return builder.gapEnd;
    }

    @Override
    public IntervalEvent buildEvent() {
        return new IntervalEvent(this);
    }
}
