/*
 * Contract for SDK parts: a timestamp getter plus start, stop and flush.
 */
package com.apptimize;

/**
 * A part of the SDK with a state checksum, started, stopped and flushed with the SDK.
 */
interface Lifecycle {
    long getTimestamp();

    void start();

    void stop();

    void flush();
}
