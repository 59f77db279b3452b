/*
 * Bundles everything targeting reads: attribute maps, stats, options, session number, status and
 * run id. Fields are final, and each with method returns a copy with one field replaced. Maps and
 * lists are held by reference, not copied, so later changes made by whoever passed them in show
 * through every copy.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting rules are evaluated against: the user's attributes and the SDK's state at one moment.
 */
final class ConfigSnapshot {
    private final AttributeLookup attributeLookup;
    private final Map<String, Object> attributes;
    private final Map<String, Object> rawAttributes;
    private final Map<String, Boolean> stats;
    private final List<Map<String, Object>> attributeRecords;
    private final Map<String, Set<String>> enrolledVariants;
    private final ApptimizeOptions options;
    private final int sessionNumber;
    private final Object status;
    private final int runId;

    ConfigSnapshot(AttributeLookup attributeLookup, Map<String, Object> attributes, Map<String, Object> rawAttributes,
                   Map<String, Boolean> stats, List<Map<String, Object>> attributeRecords,
                   Map<String, Set<String>> enrolledVariants, ApptimizeOptions options, int sessionNumber) {
        // Starts with no status and a run id of -1, so getVersion returns -1 until withRunId sets
        // one.
        this(attributeLookup, attributes, rawAttributes, stats, attributeRecords, enrolledVariants, options,
                sessionNumber, null, -1);
    }

    private ConfigSnapshot(AttributeLookup attributeLookup, Map<String, Object> attributes,
                           Map<String, Object> rawAttributes, Map<String, Boolean> stats,
                           List<Map<String, Object>> attributeRecords, Map<String, Set<String>> enrolledVariants,
                           ApptimizeOptions options, int sessionNumber, Object status, int runId) {
        this.attributeLookup = attributeLookup;
        this.attributes = attributes;
        this.rawAttributes = rawAttributes;
        this.stats = stats;
        this.attributeRecords = attributeRecords;
        this.enrolledVariants = enrolledVariants;
        this.options = options;
        this.sessionNumber = sessionNumber;
        this.status = status;
        this.runId = runId;
    }

    // Every attribute, the SDK's own merged with the user's.
    AttributeProvider getProperties() {
        return AttributeProvider.of(attributes);
    }

    // The attributes as the app set them, a key present even when its value is null.
    AttributeProvider getAttributes() {
        return AttributeProvider.of(rawAttributes);
    }

    /**
     * Returns the stats map itself, so a caller's changes reach this snapshot.
     */
    Map<String, Boolean> getValues() {
        return stats;
    }

    ApptimizeOptions getConfiguration() {
        return options;
    }

    Map<String, Object> getSubstitutions() {
        // A read-only view: callers can't change it, yet later changes to attributes still appear
        // through it.
        return Collections.unmodifiableMap(attributes);
    }

    int getVersion() {
        return runId;
    }

    /**
     * For example, snap.withStats(m).getValues() is m, while snap keeps its own map.
     */
    ConfigSnapshot withStats(Map<String, Boolean> newStats) {
        return new ConfigSnapshot(attributeLookup, attributes, rawAttributes, newStats, attributeRecords,
                enrolledVariants, options, sessionNumber, status, runId);
    }

    ConfigSnapshot withStatus(Object newStatus) {
        return new ConfigSnapshot(attributeLookup, attributes, rawAttributes, stats, attributeRecords,
                enrolledVariants, options, sessionNumber, newStatus, runId);
    }

    /**
     * Only this method and the private constructor set runId. The other with methods carry status
     * and runId over unchanged.
     */
    ConfigSnapshot withRunId(int newRunId) {
        return new ConfigSnapshot(attributeLookup, attributes, rawAttributes, stats, attributeRecords,
                enrolledVariants, options, sessionNumber, status, newRunId);
    }
}
