/*
 * A fixed set of constants whose ordinals follow the order in which they are listed.
 */
package com.apptimize;

/**
 * Kinds of the SDK's own diagnostic reports.
 */
enum EventType {
    INTERNAL_ERROR,
    JSON_ERROR,
    CACHE_INFO,
    CERTIFICATE,
    CLASS_UNAVAILABLE,
    DEVICE_LISTED,
    DEVICE_RESTRICTED,
    SUM_MISMATCH,
    r
}
