/*
 * Captures a read-only view of experiment state, a StoredState source plus copies of variable
 * maps, timestamps, enrolled ids, names and events. It compares two such views to tell an
 * UnenrollmentListener which test records were left and which were joined. getRoot pulls the
 * ExperimentRun out of the source, and selectByIds and getMatchingNames look up test records and
 * group names in that run. reconcile calls these on the old and the current snapshot.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentSnapshot {
    private final StoredState source;
    private final Map<String,Variable> variantsByName;
    private final Map<String,Variable> overridesByName;
    private final Map<String,Long> timestamps;
    /**
     * Ids that selectByIds resolves into test records; reconcile also checks record timestamps
     * against this set to spot a changed variant.
     */
    private final Set<Long> enrolledIds;
    private final Set<String> names;
    private final List<ExperimentInfo> events;
    public static final String TAG;
    private static final String[] STRINGS;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 36;
                    break;
                case 3:
                    mask = 61;
                    break;
                default:
                    mask = 66;
                    break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
        TAG = ExperimentSnapshot.class.getSimpleName();
    }

    /**
     * Each collection is copied into a new HashMap, HashSet or ArrayList and wrapped read-only, so
     * the snapshot does not see later changes the caller makes.
     */
    public ExperimentSnapshot(StoredState source, Map<String, Variable> variantsByName, Map<String, Variable> overridesByName, Map<String, Long> timestamps, Set<Long> enrolledIds, Set<String> names, List<ExperimentInfo> events)
    {
        boolean flag = DebugFlags.enabled;
        this.source = source;
        this.variantsByName = Collections.unmodifiableMap(new HashMap<String, Variable>(variantsByName));
        this.overridesByName = Collections.unmodifiableMap(new HashMap<String, Variable>(overridesByName));
        this.timestamps = Collections.unmodifiableMap(new HashMap<String, Long>(timestamps));
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<Long>(enrolledIds));
        this.names = Collections.unmodifiableSet(new HashSet<String>(names));
        this.events = Collections.unmodifiableList(new ArrayList<ExperimentInfo>(events));
        TraceLog.traceWithValue(STRINGS[0], this.events);
        // This check runs after the copies, and a null map, set or list already throws
        // NullPointerException inside its copy constructor, so in practice only a null source is
        // caught here.
        if(source == null || variantsByName == null || overridesByName == null || timestamps == null || enrolledIds == null || names == null) {
            throw new NullPointerException();
        }

        if(AbstractTask.ready) {
            DebugFlags.enabled = !flag;
        }
    }

    public List<ExperimentInfo> getEvents() {
        TraceLog.trace(STRINGS[1]);
        return this.events;
    }

    public StoredState getSource() {
        return this.source;
    }

    public Map<String, Variable> getVariantsByName() {
        return this.variantsByName;
    }

    public Map<String, Variable> getOverridesByName() {
        return this.overridesByName;
    }

    public Set<String> getNames() {
        return this.names;
    }

    public Map<String, Long> getTimestamps() {
        return this.timestamps;
    }

    public Set<Long> getEnrolledIds() {
        return this.enrolledIds;
    }

    /**
     * Does nothing without a listener. A null old or current snapshot counts as having no enrolled
     * ids, records or matching names, so with old null only enrollments are reported. The notes
     * below assume DebugFlags.enabled was false on entry; when it is true, each loop here stops
     * after its first element.
     */
    public static void reconcile(ExperimentSnapshot old, ExperimentSnapshot current, UnenrollmentListener listener) {
        boolean flag = DebugFlags.enabled;
        if(listener == null) {
            return;
        }

        // Holds the old snapshot's enrolled ids, which selectByIds later resolves into the old
        // enrolled records.
        HashSet<Long> oldTestRecordSeeds = new HashSet<Long>();
        if(old != null) {
            oldTestRecordSeeds.addAll(old.getEnrolledIds());
        }

        HashSet<Long> currentTestRecordIds = new HashSet<Long>();
        HashSet currentTestRecordSeeds = new HashSet();
        // Collects the seeds of test records in the current run, enrolled or not; an old record
        // whose seed is missing here counts as a stopped experiment.
        HashSet allTestRecordSeeds = new HashSet();
        if(current != null) {
            currentTestRecordIds.addAll(current.getEnrolledIds());
            ExperimentRun plugins = current.getRoot();
            if(plugins != null) {
                Iterator filteredPluginLookup = plugins.getTestRecords().iterator();
                while(filteredPluginLookup.hasNext()) {
                    allTestRecordSeeds.add(((TestRecord)filteredPluginLookup.next()).getSeed());
                    if(flag) {
                        break;
                    }
                }
            }
        }

        List<TestRecord> retired = old != null ? old.selectByIds(oldTestRecordSeeds) : new ArrayList<TestRecord>();
        Set<String> activeRetiredTestRecords = current != null ? current.getMatchingNames() : new HashSet<String>();
        List<TestRecord> overlappingActiveTestRecords = current != null ? current.selectByIds(currentTestRecordIds) : new ArrayList<TestRecord>();
        HashSet<Long> unlikelyUnenrollOnUserIdChange = new HashSet<Long>(oldTestRecordSeeds);
        unlikelyUnenrollOnUserIdChange.removeAll(currentTestRecordIds);
        // Seeds of the current enrolled records, used to tell a changed variant apart from other
        // losses.
        for(TestRecord records : overlappingActiveTestRecords) {
            currentTestRecordSeeds.add(records.getSeed());
            if(flag) {
                break;
            }
        }

        HashSet variantChangedSeeds = new HashSet();
        HashSet reenrollOnTestRecordsFiltered = new HashSet();
        // Old enrolled records are classified in priority order. A record is winner-selected if
        // its label is among the current matching group names, else stopped if its seed is gone
        // from the current run. Otherwise its variant changed if the seed is still enrolled but
        // its timestamp is not a current enrolled id, and any other case is other. Example: seed 7
        // still enrolled, timestamp 42 not enrolled gives VARIANT_CHANGED; if 42 were enrolled
        // there would be no callback.
        for(TestRecord oldActiveTestRecords : retired) {
            handled: {
                reenrollOnTestRecordsFiltered.add(oldActiveTestRecords.getSeed());
                if(activeRetiredTestRecords.contains(oldActiveTestRecords.getLabel())) {
                    listener.onUnenrolled(oldActiveTestRecords, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                    if(!flag) {
                        break handled;
                    }
                }

                if(!allTestRecordSeeds.contains(oldActiveTestRecords.getSeed())) {
                    listener.onUnenrolled(oldActiveTestRecords, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                    if(!flag) {
                        break handled;
                    }
                }

                if(currentTestRecordSeeds.contains(oldActiveTestRecords.getSeed())) {
                    if(currentTestRecordIds.contains(oldActiveTestRecords.getPrimitiveTimestamp())) {
                        break handled;
                    }

                    listener.onUnenrolled(oldActiveTestRecords, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                    // Remembering the seed lets the enrollment loop below announce the new variant
                    // even though the seed was already enrolled.
                    variantChangedSeeds.add(oldActiveTestRecords.getSeed());
                    if(!flag) {
                        break handled;
                    }
                }

                listener.onUnenrolled(oldActiveTestRecords, Apptimize.UnenrollmentReason.OTHER);
            }

            if(flag) {
                break;
            }
        }

        // Only old ids that findTestRecord resolved appear here, so an id with no record in the
        // old run is not treated as previously enrolled.
        HashSet oldSeeds = new HashSet();
        for(TestRecord record : retired) {
            oldSeeds.add(record.getSeed());
            if(flag) {
                break;
            }
        }

        // A current enrolled record triggers onEnrolled if its seed was not enrolled before or its
        // variant changed above, so a variant change reaches the listener as an unenroll of the
        // old record followed by an enroll of the new one.
        for(TestRecord record : overlappingActiveTestRecords) {
            if(!oldSeeds.contains(record.getSeed()) || variantChangedSeeds.contains(record.getSeed())) {
                listener.onEnrolled(record);
            }

            if(flag) {
                break;
            }
        }
    }

    /**
     * Returns null both when there is no source and when the source's run is not an ExperimentRun,
     * including a null run, since instanceof is false for null.
     */
    public ExperimentRun getRoot() {
        StoredState storedState = this.getSource();
        if(storedState == null) {
            return null;
        } else {
            Payload rootCandidate = storedState.getRun();
            return (ExperimentRun)(!(rootCandidate instanceof ExperimentRun)?null:rootCandidate);
        }
    }

    /**
     * Ids with no matching record are dropped silently, and a null set or missing run gives an
     * empty list rather than null; order follows the set's iteration order.
     */
    public List<TestRecord> selectByIds(Set<Long> seeds) {
        boolean flag = DebugFlags.enabled;
        ArrayList<TestRecord> out = new ArrayList<TestRecord>();
        if(seeds == null) {
            return out;
        }

        ExperimentRun root = this.getRoot();
        if(root == null) {
            return out;
        }

        for(Long seed : seeds) {
            // Unboxing throws NullPointerException if the set holds a null element.
            TestRecord record = root.findTestRecord(seed.longValue());
            if(record != null) {
                out.add(record);
            }

            if(flag) {
                break;
            }
        }

        return out;
    }

    /**
     * Collects names of groups in the run whose values include at least one Variable equal to an
     * override value, using the Variable's equals; one match is enough to add a group's name.
     */
    public Set<String> getMatchingNames() {
        boolean flag = DebugFlags.enabled;
        HashSet<String> out = new HashSet<String>();
        ExperimentRun root = this.getRoot();
        if(root == null) {
            return out;
        }

        Collection<Variable> overrides = this.getOverridesByName().values();
        for(ExperimentGroup group : root.getGroups()) {
            if(group.getValues() == null && !flag) {
                continue;
            }

            for(Variable current : group.getValues()) {
                if(overrides.contains(current)) {
                    out.add(group.getName());
                    if(!flag) {
                        break;
                    }
                }

                if(flag) {
                    break;
                }
            }

            if(flag) {
                return out;
            }
        }

        return out;
    }
}
