/*
 * Implementers receive a test id when its run ends, and each named event with its type and
 * attributes.
 */
package com.apptimize;

import java.util.Map;

/**
 * Hears the events the app tracks and the ends of variable reads of a test.
 */
interface EventListener {
    void onRunEnded(long testId);

    void onEvent(String eventName, AttributeType eventType, Map<String, Object> attributes);
}
