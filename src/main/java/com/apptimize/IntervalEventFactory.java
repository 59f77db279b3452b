/*
 * Concrete IntervalEventBuilder whose self() returns this, so chained setters yield an
 * IntervalEventFactory.
 */
package com.apptimize;

final class IntervalEventFactory extends IntervalEventBuilder<IntervalEventFactory> {
    IntervalEventFactory(ClientSettings settings) {
        super(settings);
    }

    @Override
    protected IntervalEventFactory self() {
        return this;
    }
}
