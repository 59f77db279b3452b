/*
 * Concrete OptionalRequest builder; self() returns this so chained setters yield this type.
 */
package com.apptimize;

class OptionalRequestBuilder extends OptionalRequest<OptionalRequestBuilder> {
    protected OptionalRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    @Override
    protected OptionalRequestBuilder self() {
        return this;
    }
}
