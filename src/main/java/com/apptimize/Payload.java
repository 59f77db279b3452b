/*
 * Base for the contents of a stored session. Only toJson is required; the other getters give
 * defaults of run id -1, sequence 0, percent 100 and empty lists, and subclasses override the ones
 * they carry.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a stored session holds: the config run the SDK works from.
 */
abstract class Payload {

    abstract JSONObject toJson() throws JSONException;

    int getRunId() {
        return -1;
    }

    int getSequenceNumber() {
        return 0;
    }

    // The events whose results are reported for this payload.
    List<QueuedEvent> getEvents() {
        // Collections.emptyList is immutable, so a caller that adds to a default list gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    List<Dependency> getDependencies() {
        return Collections.emptyList();
    }

    int getPercent() {
        return 100;
    }

    List<String> getTags() {
        return Collections.emptyList();
    }

    // Every visual change the payload can show, whoever it is shown to (its images are fetched ahead).
    List<ExperimentInfo> getVisualChanges() {
        return Collections.emptyList();
    }
}
