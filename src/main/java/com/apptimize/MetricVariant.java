/*
 * Variant read from the METRICS array of names, each name becoming a Metric, and written back as
 * the same array of names.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant's metrics: the values its results are counted on.
 */
class MetricVariant extends Variant {
    private final MetricSet metricSet;

    private MetricVariant(MetricSet metricSet) {
        this.metricSet = metricSet;
    }

    static MetricVariant fromJson(JSONObject json) throws JSONException {
        List<Metric> metrics = new ArrayList<Metric>();
        // getJSONArray throws JSONException when METRICS is missing or does not hold an array.
        JSONArray array = json.getJSONArray(METRICS);
        for (int i = 0; i < array.length(); i++) {
            metrics.add(new Metric(array.getString(i)));
        }
        return new MetricVariant(new MetricSet(metrics));
    }

    MetricSet getMetricSet() {
        return metricSet;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Metric metric : metricSet.metrics) {
            // Only names are written, so a timestamp set on a Metric is lost when the variant goes
            // through toJson and back through fromJson.
            array.put(metric.name);
        }
        return new JSONObject().put(METRICS, array);
    }

    @Override
    public boolean accept(Visitor visitor) {
        // accept never calls the visitor and always returns false.
        return false;
    }
}
