/*
 * Answers result-handler events for a config: adding needs no work, and removing empties the
 * config's attributes; both hand control on by running the callback.
 */
package com.apptimize;

import java.util.Collections;

/**
 * Clears the attributes of the SDK's configuration when the run that gave them is removed.
 */
class SdkConfigSource implements ResultHandler {
    private final SdkConfig sdkConfig;

    SdkConfigSource(SdkConfig sdkConfig) {
        this.sdkConfig = sdkConfig;
    }

    @Override
    public void onAdded(Payload payload, AbstractTask callback) {
        callback.run();
    }

    @Override
    public void onRemoved(Payload payload, AbstractTask callback) {
        // The attributes are dropped before the callback runs, so whatever the callback starts
        // already sees the empty set.
        sdkConfig.update(Collections.<String, Object>emptyMap());
        callback.run();
    }
}
