/*
 * A plain holder of one update's user, device, app version, attributes, environment, time, origin
 * and sequence number. The fields are final, but the attributes map is stored as passed, so later
 * changes the caller makes to it show here.
 */
package com.apptimize;

import java.util.Map;

/**
 * The user's session as an update to the dashboard describes it.
 */
final class EvalContext {
    final String userId;
    final String deviceId;
    final String appVersion;
    final Map<String, Object> attributes;
    final String environment;
    final long timestamp;
    final UpdateOrigin origin;
    final int sequence;

    EvalContext(String userId, String deviceId, String appVersion, Map<String, Object> attributes,
                String environment, long timestamp, UpdateOrigin origin, int sequence) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.attributes = attributes;
        this.environment = environment;
        this.timestamp = timestamp;
        this.origin = origin;
        this.sequence = sequence;
    }
}
