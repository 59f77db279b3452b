/*
 * Holds an event count for a CountEvent: callers chain withCount on a concrete subclass, and
 * buildEvent hands the builder to CountEvent, which reads the count through countOf.
 */
package com.apptimize;

/**
 * Builds the event that records how many events there were when the limit was reached.
 */
abstract class CountEventBuilder<T extends CountEventBuilder<T>> extends RequestBuilder<T, CountEvent> {
    private int count;

    CountEventBuilder(ClientSettings settings) {
        super(settings);
    }

    T withCount(int count) {
        this.count = count;
        return self();
    }

    static int countOf(CountEventBuilder<?> builder) {
        return builder.count;
    }

    @Override
    public CountEvent buildEvent() {
        return new CountEvent(this);
    }
}
