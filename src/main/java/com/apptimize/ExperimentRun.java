/*
 * Reads one downloaded run from JSON, keeps it, writes it back, and answers queries over the tree
 * it roots: groups hold experiments, and experiments hold test records. fromJson reads rules,
 * groups, events, metadata and conditions, and only runId is required. Queries that span the tree
 * either loop through the groups directly, as getTestRecords does, or walk it with a Visitor
 * through accept, as getVisualChanges and findTestRecord do.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One downloaded experiment config: its run conditions, rules, and the groups of experiments it holds.
 */
class ExperimentRun extends Payload implements VisitableNode {
    private static final String RUN_ID = "runId";
    private static final String SEQUENCE = "sequence";
    private static final String METADATA = "metadata";
    private static final String CONDITIONS = "conditions";
    private static final String RULES = "rules";
    private static final String GROUPS = "groups";
    private static final String EVENTS = "events";

    private final int runId;
    /**
     * Zero when the JSON had no sequence, because optInt supplies the default.
     */
    private final int sequenceNumber;
    private final Map<String, Object> metadata;
    private final List<RuleCondition> conditions;
    private final List<RunRule> rules;
    private final List<ExperimentGroup> groups;
    private final List<QueuedEvent> events;

    private ExperimentRun(int runId, int sequenceNumber, Map<String, Object> metadata, List<RuleCondition> conditions,
                          List<RunRule> rules, List<ExperimentGroup> groups, List<QueuedEvent> events) {
        this.runId = runId;
        this.sequenceNumber = sequenceNumber;
        this.metadata = metadata;
        this.conditions = conditions;
        this.rules = rules;
        this.groups = groups;
        this.events = events;
    }

    static ExperimentRun fromJson(JSONObject json, SettingsProvider settingsProvider) throws JSONException {
        List<RunRule> rules = new ArrayList<RunRule>();
        JSONArray ruleArray = json.optJSONArray(RULES);
        for (int i = 0; ruleArray != null && i < ruleArray.length(); i++) {
            rules.add(RunRule.fromJson(ruleArray.getJSONObject(i), settingsProvider));
        }
        List<ExperimentGroup> groups = new ArrayList<ExperimentGroup>();
        JSONArray groupArray = json.optJSONArray(GROUPS);
        for (int i = 0; groupArray != null && i < groupArray.length(); i++) {
            groups.add(ExperimentGroup.fromJson(groupArray.getJSONObject(i), settingsProvider));
        }
        List<QueuedEvent> events = new ArrayList<QueuedEvent>();
        JSONArray eventArray = json.optJSONArray(EVENTS);
        for (int i = 0; eventArray != null && i < eventArray.length(); i++) {
            events.add(QueuedEvent.fromJson(eventArray.getJSONObject(i)));
        }
        JSONObject metadata = json.optJSONObject(METADATA);
        // runId is read last, so a missing runId throws after everything else has parsed. Missing
        // metadata becomes an immutable empty map instead of null.
        return new ExperimentRun(json.getInt(RUN_ID), json.optInt(SEQUENCE),
                metadata == null ? Collections.<String, Object>emptyMap() : JsonHelper.<String, Object>toMap(metadata),
                RunRule.conditionsFromJson(json.optJSONArray(CONDITIONS), settingsProvider),
                rules, groups, events);
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(RUN_ID, runId);
        json.put(SEQUENCE, sequenceNumber);
        // Every key is always written, including lists that fromJson found missing, so a round
        // trip turns absent arrays into empty ones.
        json.put(METADATA, new JSONObject(metadata));
        json.put(CONDITIONS, RuleCondition.toJsonArray(conditions));
        JSONArray ruleArray = new JSONArray();
        for (RunRule rule : rules) {
            ruleArray.put(rule.toJson());
        }
        json.put(RULES, ruleArray);
        JSONArray groupArray = new JSONArray();
        for (ExperimentGroup group : groups) {
            groupArray.put(group.toJson());
        }
        json.put(GROUPS, groupArray);
        JSONArray eventArray = new JSONArray();
        for (QueuedEvent event : events) {
            eventArray.put(event.toJson());
        }
        json.put(EVENTS, eventArray);
        return json;
    }

    @Override
    int getRunId() {
        return runId;
    }

    @Override
    int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    List<QueuedEvent> getEvents() {
        return events;
    }

    Map<String, Object> getMetadata() {
        return metadata;
    }

    List<RuleCondition> getConditions() {
        return conditions;
    }

    List<RunRule> getRules() {
        return rules;
    }

    List<ExperimentGroup> getGroups() {
        return groups;
    }

    List<TestRecord> getTestRecords() {
        // Flattens in group order, then experiment order, then record order; for example, two
        // groups whose experiments hold 1 and 2 records give 3 records.
        List<TestRecord> records = new ArrayList<TestRecord>();
        for (ExperimentGroup group : groups) {
            for (Experiment experiment : group.getExperiments()) {
                records.addAll(experiment.getTestRecords());
            }
        }
        return records;
    }

    @Override
    List<ExperimentInfo> getVisualChanges() {
        // Rule changes come first, then one entry for each NodeElement the walk reaches, in visit
        // order.
        final List<ExperimentInfo> infos = new ArrayList<ExperimentInfo>();
        for (RunRule rule : rules) {
            infos.add(rule.getInfo());
        }
        accept(new NoOpVisitor() {
            @Override
            public boolean visitNodeElement(NodeElement value) {
                infos.add(value.info);
                // Returning false keeps the walk going, so every node element is collected.
                return false;
            }
        });
        return infos;
    }

    @SuppressWarnings("unchecked")
    TestRecord findTestRecord(long variantId) {
        // The visitor fills this holder; it stays null when no record matches, and the method then
        // returns null.
        AtomicReference result = new AtomicReference();
        accept(new VariantFinder(this, variantId, result));
        return (TestRecord) result.get();
    }

    @Override
    public boolean accept(Visitor visitor) {
        // A true result skips the groups; the groups' own results are dropped, so a full walk
        // returns false.
        if (visitor.visitExperimentRun(this)) {
            return true;
        }
        for (ExperimentGroup group : groups) {
            group.accept(visitor);
        }
        return false;
    }

    @Override
    public List<VisitableNode> getChildren() {
        // A fresh list on each call, so editing it leaves groups unchanged.
        return new ArrayList<VisitableNode>(groups);
    }
}
