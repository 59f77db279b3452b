/*
 * Pairs a variant's id and name with a mutable map of named numeric totals, and converts both to
 * and from JSON. Values does all its locking itself, so writes and reads can come from several
 * threads. Once closed, it ignores further writes but keeps its totals for toJson. equals compares
 * id, totals and the closed flag; hashCode uses id and totals only.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The results of one experiment variant the user is in: the values counted for it.
 */
class ExperimentState {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String VALUES = "values";
    private static final String REMOVED = "removed";

    final Definition definition;
    final Values values;

    ExperimentState(long id, String name) {
        this(new Definition(id, name), new Values(new HashMap<String, Double>(), false));
    }

    private ExperimentState(Definition definition, Values values) {
        this.definition = definition;
        this.values = values;
    }

    // Marks the variant as ended: its results are still sent, no more are counted.
    void remove() {
        values.close();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put(ID, definition.getId()).put(NAME, definition.getName())
                .put(VALUES, new JSONObject(values.asMap())).put(REMOVED, values.isClosed());
    }

    static ExperimentState fromJson(JSONObject json) throws JSONException {
        Map<String, Double> counts = new HashMap<String, Double>();
        JSONObject object = json.getJSONObject(VALUES);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            counts.put(key, object.getDouble(key));
        }
        // The name may be absent and becomes null; id and values are required, and removed
        // defaults to false.
        return new ExperimentState(new Definition(json.getLong(ID), json.optString(NAME, null)),
                new Values(counts, json.optBoolean(REMOVED)));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ExperimentState)) {
            return false;
        }
        ExperimentState state = (ExperimentState) other;
        // The name is left out, so two states with the same id, totals and flag are equal even if
        // their names differ.
        return definition.getId() == state.definition.getId() && values.asMap().equals(state.values.asMap())
                && values.isClosed() == state.values.isClosed();
    }

    @Override
    public int hashCode() {
        // Leaves out the closed flag, which equals does check; states that are equal still hash
        // alike.
        return Objects.hash(definition.getId(), values.asMap());
    }

    static final class Definition {
        private final long id;
        private final String name;

        Definition(long id, String name) {
            this.id = id;
            this.name = name;
        }

        long getId() {
            return id;
        }

        String getName() {
            return name;
        }
    }

    static final class Values {
        private final Map<String, Double> counts;
        private boolean closed;

        Values(Map<String, Double> counts, boolean closed) {
            this.counts = counts;
            this.closed = closed;
        }

        synchronized void addValue(String name, double value) {
            if (!closed) {
                Double old = counts.get(name);
                // Accumulates: adding 2.0 and then 3.0 under one name stores 5.0, and a new name
                // starts at the value added.
                counts.put(name, old == null ? value : old + value);
            }
        }

        synchronized void setValue(String name, double value) {
            if (!closed) {
                counts.put(name, value);
            }
        }

        synchronized void close() {
            closed = true;
        }

        synchronized boolean isClosed() {
            return closed;
        }

        synchronized Map<String, Double> asMap() {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // keep writing.
            return new HashMap<String, Double>(counts);
        }
    }
}
