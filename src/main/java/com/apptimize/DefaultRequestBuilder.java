/*
 * Concrete Request builder whose self() returns this, closing the self-typed generic chain.
 */
package com.apptimize;

public class DefaultRequestBuilder extends Request<DefaultRequestBuilder> {
    protected DefaultRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    @Override
    public DefaultRequestBuilder self() {
        return this;
    }
}
