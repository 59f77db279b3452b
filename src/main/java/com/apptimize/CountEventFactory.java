/*
 * The concrete count-event builder; self returns this so the inherited setters chain with this
 * exact type.
 */
package com.apptimize;

final class CountEventFactory extends CountEventBuilder<CountEventFactory> {
    CountEventFactory(ClientSettings settings) {
        super(settings);
    }

    @Override
    protected CountEventFactory self() {
        return this;
    }
}
