/*
 * Concrete EventBuilder whose self() returns this so fluent setters return WrappedRequestBuilder.
 */
package com.apptimize;

class WrappedRequestBuilder extends EventBuilder<WrappedRequestBuilder> {
    protected WrappedRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    @Override
    protected WrappedRequestBuilder self() {
        return this;
    }
}
