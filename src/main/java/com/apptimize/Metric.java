/*
 * Named metric with a settable timestamp; only the name is final.
 */
package com.apptimize;

/**
 * One named metric, stamped with the id of the record that reports it.
 */
class Metric {
    final String name;
    private long timestamp;

    Metric(String name) {
        this.name = name;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
