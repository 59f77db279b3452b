/*
 * Holds a metric list by reference, without copying it.
 */
package com.apptimize;

import java.util.List;

/**
 * The metrics of a metric variant.
 */
class MetricSet {
    final List<Metric> metrics;

    MetricSet(List<Metric> metrics) {
        this.metrics = metrics;
    }
}
