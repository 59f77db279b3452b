/*
 * Captures the enabled flag at construction and passes it to HookRegistry.setSdkEnabled when the
 * task runs.
 */
package com.apptimize;

/**
 * Turns the SDK's method hooks, which track the app, on or off.
 */
final class ApplyTrackingTask extends AbstractTask {
    private final boolean trackingEnabled;

    ApplyTrackingTask(ConfigurablePropertiesTask owner, boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    @Override
    public void run() {
        HookRegistry.setSdkEnabled(trackingEnabled);
    }
}
