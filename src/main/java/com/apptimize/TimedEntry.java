/*
 * One getter returning a boxed Long, so the timestamp may be null.
 */
package com.apptimize;

/**
 * A config entry with the timestamp that identifies it.
 */
interface TimedEntry {
    Long getTimestamp();
}
