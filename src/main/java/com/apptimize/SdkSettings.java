package com.apptimize;

/**
 * The settings the SDK reads from the app's properties for its server link.
 */
final class SdkSettings {
    final String environment;
    final String region;
    final String mode;
    final Long syncInterval;
    final Long retryInterval;
    final String serverUrl;

    SdkSettings(String environment, String region, String mode, Long syncInterval, Long retryInterval,
                String serverUrl) {
        this.environment = environment;
        this.region = region;
        this.mode = mode;
        this.syncInterval = syncInterval;
        this.retryInterval = retryInterval;
        this.serverUrl = serverUrl;
    }
}
