/*
 * Checks ExperimentSnapshot.reconcile, which compares an old snapshot with a new one and tells an
 * UnenrollmentListener about each test record the user left, with a reason, and each one the user
 * joined. The snapshots here differ only in the groups of a single run, the set of enrolled record
 * numbers and the variable overrides. Reports are collected as strings in the order they are
 * heard, so one equality check covers both what was reported and in what order.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Which tests a user leaves, and why, and which ones the user joins, between two experiment states.
@RunWith(RobolectricTestRunner.class)
public class ReconcileTest {
    private static final String WINNER = "{\"type\": \"string\", \"value\": \"won\"}";

    private static ExperimentSnapshot snapshot(String groups, Map<String, Variable> overrides, Long... enrolled)
            throws Exception {
        // Every snapshot wraps a StoredState with the same run id 1, so reconcile compares two
        // states of one run.
        ExperimentRun run = ExperimentRun.fromJson(new JSONObject("{\"runId\": 1, \"groups\": [" + groups + "]}"), null);
        StoredState state = new StoredState("key", null, null, 0, run, Collections.<Long>emptySet(), 1, true);
        return new ExperimentSnapshot(state, Collections.<String, Variable>emptyMap(), overrides,
                Collections.<String, Long>emptyMap(), new HashSet<Long>(List.of(enrolled)),
                Collections.<String>emptySet(), Collections.<ExperimentInfo>emptyList());
    }

    /**
     * Builds a group whose experiments are named e plus each number, each holding one record that
     * carries that number. values is spliced in raw after the name, so a non-empty value must
     * start with a comma.
     */
    private static String group(String name, String values, int... records) {
        StringBuilder json = new StringBuilder("{\"name\": \"" + name + "\"" + values + ", \"experiments\": [");
        for (int i = 0; i < records.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"name\": \"e").append(records[i])
                    .append("\", \"records\": [{\"record\": {\"\": ").append(records[i]).append("}}]}");
        }
        return json.append("]}").toString();
    }

    private static List<String> reconcile(ExperimentSnapshot old, ExperimentSnapshot current) {
        List<String> heard = new ArrayList<String>();
        ExperimentSnapshot.reconcile(old, current, new UnenrollmentListener() {
            @Override
            public void onUnenrolled(TestRecord record, Apptimize.UnenrollmentReason reason) {
                // getPrimitiveTimestamp returns the number the group helper put into the record,
                // so messages read like "left 5 OTHER".
                heard.add("left " + record.getPrimitiveTimestamp() + " " + reason);
            }

            @Override
            public void onEnrolled(TestRecord record) {
                heard.add("joined " + record.getPrimitiveTimestamp());
            }
        });
        return heard;
    }

    @Test
    public void enrollmentsAndTheirReasons() throws Exception {
        Map<String, Variable> none = Collections.emptyMap();
        ExperimentSnapshot in5 = snapshot(group("g", "", 5, 6), none, 5L);
        // With no old snapshot, every enrolled record counts as joined.
        assertEquals(List.of("joined 5"), reconcile(null, in5));
        assertEquals(List.of(), reconcile(in5, snapshot(group("g", "", 5, 6), none, 5L)));
        // Moving from record 5 to record 6 while 5 still exists is reported as leaving for OTHER,
        // and the leave comes before the join.
        assertEquals(List.of("left 5 OTHER", "joined 6"), reconcile(in5, snapshot(group("g", "", 5, 6), none, 6L)));
        // Record 5 is in no group any more, so leaving it is EXPERIMENT_STOPPED; nothing is
        // enrolled now, so nothing is joined.
        assertEquals(List.of("left 5 EXPERIMENT_STOPPED"), reconcile(in5, snapshot(group("g", "", 6), none)));

        Map<String, Variable> winner = new HashMap<String, Variable>();
        winner.put("welcomeText:string", Variable.fromJson(new JSONObject(WINNER), null));
        // Here the group carries values, the snapshot holds an override for welcomeText:string,
        // and nothing is enrolled; the reason for leaving 5 becomes EXPERIMENT_WINNER_SELECTED
        // instead of EXPERIMENT_STOPPED.
        ExperimentSnapshot won = snapshot(group("5", ", \"values\": [" + WINNER + "]", 5), winner);
        assertEquals(List.of("left 5 EXPERIMENT_WINNER_SELECTED"), reconcile(in5, won));
    }
}
