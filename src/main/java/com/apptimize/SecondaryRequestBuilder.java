/*
 * Concrete SecondaryRequest builder; its public self() returns this to end the generic self-type.
 */
package com.apptimize;

public class SecondaryRequestBuilder extends SecondaryRequest<SecondaryRequestBuilder> {
    protected SecondaryRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    @Override
    public SecondaryRequestBuilder self() {
        return this;
    }
}
