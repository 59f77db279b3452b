/*
 * Extends a filtered visit by choosing one test record per experiment for one user.
 * visitExperiment clears the choice, lets the parent visit, and computes a choice only for an
 * experiment it didn't prune; RestrictionFilter then asks isChosen for each record. choose hands
 * the RestrictionFilter and EnrollmentFilter instances to passes as excluded, then picks among the
 * passing records by a stable CRC32 bucket in proportion to their weights.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Walks a run for one user: in each experiment it chooses the user's record, a forced one if there is one,
 * else one by the user's bucket among the records the other filters take, in proportion to their weights.
 */
class RunVisitor extends FilteredVisitor {
    private final String userId;
    private final String userAttributes;
    private TestRecord chosen;

    RunVisitor(String userId, String userAttributes, Visitor visitor) {
        super(visitor);
        this.userId = userId;
        this.userAttributes = userAttributes;
    }

    @Override
    public boolean visitExperiment(Experiment value) {
        // Clearing first means a pruned experiment keeps no choice from the previous one, so
        // isChosen is false for all of its records.
        chosen = null;
        boolean pruned = super.visitExperiment(value);
        if (!pruned) {
            chosen = choose(value);
        }
        return pruned;
    }

    boolean isChosen(TestRecord record) {
        return record == chosen;
    }

    private TestRecord choose(Experiment experiment) {
        List<VisitorFilter> excluded = new ArrayList<VisitorFilter>();
        for (VisitorFilter filter : filters) {
            if (filter instanceof RestrictionFilter || filter instanceof EnrollmentFilter) {
                excluded.add(filter);
            }
        }
        List<TestRecord> candidates = new ArrayList<TestRecord>();
        long totalWeight = 0;
        for (TestRecord record : experiment.getTestRecords()) {
            if (passes(record, excluded)) {
                candidates.add(record);
                totalWeight += weightOf(record);
            }
        }
        // Once there is a candidate the total is at least 1, since every weight counts at least 1,
        // so a zero total means no candidates and null.
        if (candidates.size() == 1 || totalWeight == 0) {
            return candidates.isEmpty() ? null : candidates.get(0);
        }
        // CRC32 values are never negative, so point falls in 0 to totalWeight minus 1: with
        // weights 3, 1 and 0 the total is 5, points 0 to 2 pick the first record, 3 the second and
        // 4 the third.
        long point = bucket(experiment.getName()) % totalWeight;
        for (TestRecord record : candidates) {
            point -= weightOf(record);
            if (point < 0) {
                return record;
            }
        }
        // Reached only without candidates, because subtracting every weight takes a point below
        // the total under zero.
        return null;
    }

    private static long weightOf(TestRecord record) {
        // Zero or negative weights count as 1, so every candidate keeps some share.
        return Math.max(record.getWeight(), 1);
    }

    // The user's stable bucket for one experiment.
    private long bucket(String experimentName) {
        CRC32 crc = new CRC32();
        for (String part : Arrays.asList(userId, userAttributes, experimentName)) {
            // String.valueOf turns a null part into the text "null" instead of throwing, and the
            // zero byte after each part keeps "ab","c" apart from "a","bc".
            crc.update(String.valueOf(part).getBytes(StandardCharsets.UTF_8));
            crc.update(0);
        }
        // The bucket depends only on user id, attributes and experiment name, so the same user
        // gets the same record while candidates and weights stay the same.
        return crc.getValue();
    }
}
