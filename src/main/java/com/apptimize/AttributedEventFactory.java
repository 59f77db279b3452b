/*
 * A request builder fixed to one ClientSettings. Its self() returns this, so the chained setters
 * it inherits keep the AttributedEventFactory type.
 */
package com.apptimize;

final class AttributedEventFactory extends SettingsRequestBuilder<AttributedEventFactory> {
    AttributedEventFactory(ClientSettings settings) {
        super(settings);
    }

    @Override
    protected AttributedEventFactory self() {
        return this;
    }
}
