/*
 * Concrete builder for named events; self() returns this so chained calls keep this type.
 */
package com.apptimize;

class NamedRequestBuilderImpl extends NamedRequestBuilder<NamedRequestBuilderImpl> {
    protected NamedRequestBuilderImpl(ClientSettings settings) {
        super(settings);
    }

    @Override
    protected NamedRequestBuilderImpl self() {
        return this;
    }
}
