/*
 * Concrete builder for tagged events; self() returns this, fixing the chained return type.
 */
package com.apptimize;

class TaggedRequestBuilderImpl extends TaggedRequestBuilder<TaggedRequestBuilderImpl> {
    protected TaggedRequestBuilderImpl(ClientSettings settings) {
        super(settings);
    }

    @Override
    protected TaggedRequestBuilderImpl self() {
        return this;
    }
}
