package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experiment: its name and the records of its variants, one of which a user is enrolled in.
 */
class Experiment implements VisitableNode {
    private static final String NAME = "name";
    private static final String RECORDS = "records";

    private final String name;
    private final List<TestRecord> records;

    private Experiment(String name, List<TestRecord> records) {
        this.name = name;
        this.records = records;
    }

    static Experiment fromJson(JSONObject json, SettingsProvider settingsProvider) throws JSONException {
        List<TestRecord> records = new ArrayList<TestRecord>();
        JSONArray recordArray = json.optJSONArray(RECORDS);
        for (int i = 0; recordArray != null && i < recordArray.length(); i++) {
            records.add(TestRecord.parse(recordArray.getJSONObject(i), settingsProvider));
        }
        return new Experiment(json.getString(NAME), records);
    }

    JSONObject toJson() throws JSONException {
        JSONArray recordArray = new JSONArray();
        for (TestRecord record : records) {
            recordArray.put(record.toJson());
        }
        return new JSONObject().put(NAME, name).put(RECORDS, recordArray);
    }

    String getName() {
        return name;
    }

    List<TestRecord> getTestRecords() {
        return records;
    }

    @Override
    public boolean accept(Visitor visitor) {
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
