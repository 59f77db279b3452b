package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable holder of three long values that supports Java serialization and conversion to a
 * JSONObject.
 */
public class TimingRecord implements Serializable {
    private final long first;
    private final long second;
    private final long third;

    TimingRecord(long first, long second, long third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    JSONObject toJson() throws JSONException {
        // A new JSONObject is built on each call, so later changes to it do not touch this record.
        JSONObject result = new JSONObject();
        result.put("", first);
        result.put("", second);
        result.put("", third);
        return result;
    }

    long getFirst() {
        return first;
    }

    long getSecond() {
        return second;
    }

    long getThird() {
        return third;
    }
}
