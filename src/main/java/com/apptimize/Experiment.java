/*
 * Reads one experiment from JSON, keeps it, and writes it back. Each record entry yields a
 * TestRecord plus a list of extra variants, which are kept in a map keyed by that same record
 * object. variantsOf merges a record's own variants with those extras. accept walks the records
 * with a Visitor, which places the experiment in the config tree under ExperimentGroup and
 * ExperimentRun.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experiment: its name and the records of its variants, one of which a user is enrolled in, each with
 * what it sets beside the record's own variants.
 */
class Experiment implements VisitableNode {
    private static final String NAME = "name";
    private static final String RECORDS = "records";
    private static final String RECORD = "record";
    private static final String VARIANTS = "variants";

    private final String name;
    private final List<TestRecord> records;
    /**
     * Keyed by the very TestRecord objects held in records; toJson looks up each record here, so
     * every record in the list needs an entry.
     */
    private final Map<TestRecord, List<Variant>> variants;

    private Experiment(String name, List<TestRecord> records, Map<TestRecord, List<Variant>> variants) {
        this.name = name;
        this.records = records;
        this.variants = variants;
    }

    static Experiment fromJson(JSONObject json, SettingsProvider settingsProvider) throws JSONException {
        List<TestRecord> records = new ArrayList<TestRecord>();
        Map<TestRecord, List<Variant>> variants = new HashMap<TestRecord, List<Variant>>();
        JSONArray recordArray = json.optJSONArray(RECORDS);
        // A missing records array gives an experiment with no records; an entry lacking a record
        // object makes getJSONObject throw.
        for (int i = 0; recordArray != null && i < recordArray.length(); i++) {
            JSONObject entry = recordArray.getJSONObject(i);
            TestRecord record = TestRecord.parse(entry.getJSONObject(RECORD), settingsProvider);
            List<Variant> recordVariants = new ArrayList<Variant>();
            JSONArray variantArray = entry.optJSONArray(VARIANTS);
            for (int j = 0; variantArray != null && j < variantArray.length(); j++) {
                recordVariants.add(Variant.fromJson(variantArray.getJSONObject(j), settingsProvider));
            }
            records.add(record);
            // The same record object goes into both the list and the map, which keeps toJson's
            // lookup valid.
            variants.put(record, recordVariants);
        }
        // The name is required: getString throws when it is missing, even after every record has
        // parsed.
        return new Experiment(json.getString(NAME), records, variants);
    }

    JSONObject toJson() throws JSONException {
        JSONArray recordArray = new JSONArray();
        for (TestRecord record : records) {
            JSONArray variantArray = new JSONArray();
            for (Variant variant : variants.get(record)) {
                variantArray.put(variant.toJson());
            }
            recordArray.put(new JSONObject().put(RECORD, record.toJson()).put(VARIANTS, variantArray));
        }
        return new JSONObject().put(NAME, name).put(RECORDS, recordArray);
    }

    // What the record sets: its own variants and the ones the experiment gives it.
    List<Variant> variantsOf(TestRecord record) {
        // Copying the record's own list first means adding the extras never changes it; for
        // example, 2 own variants and 1 extra give a list of 3, with the own ones first.
        List<Variant> all = new ArrayList<Variant>(record.getVariants());
        // Null for a record this experiment never parsed; the result is then the record's own
        // variants only.
        List<Variant> extra = variants.get(record);
        if (extra != null) {
            all.addAll(extra);
        }
        return all;
    }

    String getName() {
        return name;
    }

    List<TestRecord> getTestRecords() {
        return records;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // A true result stops the walk from entering the records and goes back to the caller.
        // Otherwise every record is visited, their results are dropped, and false is returned.
        if (visitor.visitExperiment(this)) {
            return true;
        }
        for (TestRecord record : records) {
            record.accept(visitor);
        }
        return false;
    }

    @Override
    public List<VisitableNode> getChildren() {
        return new ArrayList<VisitableNode>(records);
    }
}
