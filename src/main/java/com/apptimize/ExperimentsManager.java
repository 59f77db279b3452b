/*
 * Keeps two session stores, a base store and a local store, and tracks which one is active;
 * isOverridden is true whenever the local one is. Runs are turned into an ExperimentSnapshot in
 * processRun. That method builds visitors over the run, stores the result through updateState, and
 * then posts state and config changes to a worker thread. applyRun switches to the local store,
 * while revertToBaseSession and the second syncIfNeeded call after an applyRun switch back to the
 * base store. activeSession, currentState and syncDepth are shared across these paths, and most of
 * the methods that touch them hold the instance monitor.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Tracks the active experiment session and the experiment state derived from it.
 */
public class ExperimentsManager implements Lifecycle {

    /**
     * The store currently in use; either the base store or the local store.
     */
    /* package */StateStore activeSession;
    /**
     * The store used while no override is active.
     */
    private final StateStore baseSession;
    /**
     * Local store built from localSessionFactory in the constructor; if it already holds state at
     * construction it becomes the active store at once.
     */
    private final StateStore localSession;

    /**
     * Node source that applyServerConfig parses into currentState when the stored run is not an
     * ExperimentRun.
     */
    private NodeProvider sessionFactory;
    private final SettingsProvider config;
    /**
     * Result handlers; each notification passes SnapshotList.copyOf of this list to a notifier
     * task.
     */
    private final List<ResultHandler> participants;
    /**
     * Receives applyRunAsync calls whenever applyRun or revertToBaseSession changes which run
     * should be live.
     */
    private final ApptimizeCore eventSink;
    /**
     * Updated with the attributes collected while processRun visits a run.
     */
    private final SdkConfig storage;
    /**
     * Records each processed run's metadata and supplies the stats placed into the config
     * snapshot.
     */
    private final ExperimentStats clock;

    /**
     * Passed with userAttributes to the RunVisitor in visitRun, so a change takes effect on the
     * next processed run.
     */
    private String userId;
    private String userAttributes;
    /**
     * Stamped into every StoredState this class creates.
     */
    private final String appKey;

    /**
     * Latest snapshot, or null until one is parsed or built; each replacement is paired with a
     * notifyStateChange call carrying the old and new values.
     */
    private ExperimentSnapshot currentState;

    /**
     * Event reporter; every record call carries the getTimestamp checksum taken at that moment.
     */
    private EventReporter remoteCaller;
    /**
     * Counts syncIfNeeded calls while an override is active; applyRun resets it to 0.
     */
    private int syncDepth = 0;

    /**
     * Message and event-name table; code below reads it only by index.
     */
    private static final String[] strings;

    static {
        // Each entry is decoded once at class load, and its position is the index used by the log
        // and record calls.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    /**
     * Log tag shared by every Logger call in this class.
     */
    static final String TAG = ExperimentsManager.class.getSimpleName();

    /**
     * Its status is placed into the config snapshot that processRun evaluates conditions against.
     */
    private StatusProvider executor;

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String value) {
        // Works character by character; the mask depends only on the position modulo 5, so
        // applying the routine twice gives back the input.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The cycle repeats every five characters, so index 6 takes the case 1 mask because 6
            // % 5 = 1.
            switch (index % 5) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 10;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 23;
                    break;
                default:
                    mask = 82;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * activeSession starts as the base store and is replaced by the local store only below, once
     * that store exists and holds state.
     */
    public ExperimentsManager(StateStore sessionStorage,
                              NodeProvider sessionFactory, NodeProvider localSessionFactory,
                              List<ResultHandler> resultHandlers, ApptimizeCore eventSink, SdkConfig storage,
                              ExperimentStats clock, String userId, String userAttributes, String appKey,
                              SettingsProvider config, StatusProvider executor) {
        this.activeSession = sessionStorage;
        this.baseSession = sessionStorage;
        this.sessionFactory = sessionFactory;
        this.participants = resultHandlers;
        this.eventSink = eventSink;
        this.storage = storage;
        this.clock = clock;
        this.userId = userId;
        this.appKey = appKey;
        this.config = config;
        this.executor = executor;
        setUserAttributes(userAttributes);

        Logger.debug(TAG, strings[7]);
        localSession = new StateStore(localSessionFactory, config, true);
        // A local store that already holds state is made active and persisted, so isOverridden is
        // true from the start.
        if (localSession.getState() != null) {
            activeSession = localSession;
            localSession.persist();
        }
        // Binds three named handlers to methods of this class. If a reflective lookup throws
        // NoSuchMethodException, the catch builds a reporter with no handlers, so remoteCaller is
        // still set.
        try {
            remoteCaller = new EventReporterBuilder(this)
                    .withMethod(strings[4], ExperimentsManager.class.getDeclaredMethod("",
                            Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .withMethod(strings[6], ExperimentsManager.class.getDeclaredMethod(""))
                    .withMethod(strings[5], ExperimentsManager.class.getDeclaredMethod("",
                            Map.class))
                    .build(config.getStorage());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, strings[3], e);
            remoteCaller = new EventReporterBuilder(this).build(config.getStorage());
        }
        setUserAttributes(userAttributes);
    }

    // A checksum based on what experiments we've already enrolled in and what experiment names we are aware of
    @Override
    public synchronized long getTimestamp() {
        // Adler32 over the enrolled run ids followed by the experiment names, both empty when no
        // snapshot exists yet. Swapping the two update calls would change the value.
        Adler32 checksum = new Adler32();
        Set<Long> enrolledRuns = new HashSet<Long>();
        Set<String> experimentNames = new HashSet<String>();
        if (currentState != null) {
            enrolledRuns = currentState.getEnrolledIds();
            experimentNames = currentState.getNames();
        }
        StreamUtil.update(checksum, StreamUtil.toBytes(enrolledRuns));
        StreamUtil.update(checksum, StreamUtil.toBytes(experimentNames));
        return checksum.getValue();
    }

    /**
     * The Lifecycle callbacks start, stop and flush do no work in this class.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void flush() {
    }

    /**
     * Without an override, the run goes through enrollRunInternal as non-local. During an override
     * the state is written only to the base store and the callback runs at once, so the active
     * local store is untouched and the base store is current when revertToBaseSession switches
     * back.
     */
    public synchronized void enrollRun(ExperimentRun experimentRun, String experimentName, String variantName,
                                       ServerConfig serverConfig, Set<Long> newUserParams, ConfigSnapshot configSnapshot,
                                       AbstractTask callback) {
        if (!isOverridden()) {
            enrollRunInternal(experimentRun, experimentName, variantName, false, serverConfig,
                    newUserParams, configSnapshot, callback);
        } else {
            StoredState sessionState = new StoredState(appKey, experimentName, variantName,
                    config.getSettings().currentTime(), experimentRun, newUserParams, ObjectUtil.generateId(), false);
            baseSession.setState(sessionState);
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Applies the server config to the run of the stored session state.
     */
    public synchronized void applyServerConfig(ServerConfig serverConfig, Set<Long> newIds, ConfigSnapshot snapshot,
                                               AbstractTask callback) {
        // Reads from the active store. An ExperimentRun is re-applied through ApplyRunTask after
        // the added notification. Any other payload causes the node source to be re-parsed into
        // currentState before the added notification finishes with FinishTask.
        StoredState sessionState = activeSession.getState();
        if (sessionState != null) {
            Payload experimentRun = sessionState.getRun();
            if (experimentRun instanceof ExperimentRun) {
                notifyAdded(experimentRun, new ApplyRunTask(this, experimentRun, serverConfig, sessionState,
                        newIds, snapshot, callback));
            } else {
                // allowThreadDiskWrites returns the prior policy, and the finally block restores
                // it, so the relaxation covers only the parse.
                StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
                try {
                    ExperimentSnapshot oldState = currentState;
                    currentState = ExperimentStateParser.parse(sessionFactory.getNode(), config);
                    notifyStateChange(oldState, currentState, ChangeOrigin.LOCAL);
                } finally {
                    StrictMode.setThreadPolicy(policy);
                }
                notifyAdded(experimentRun, new FinishTask(this, callback));
            }
        } else {
            // With no stored state the callback is run directly, so callers must pass a non-null
            // callback here.
            Logger.warn(TAG, strings[8]);
            callback.run();
        }
    }

    /**
     * Processes the run unless the active session already holds a newer one.
     */
    synchronized void applyRunIfNewer(Payload oldExperimentState, ServerConfig serverConfig,
                                              StoredState currentState, Set<Long> newIds, ConfigSnapshot snapshot) {
        // Compares the active store's run id with the given run's; equal ids are still processed.
        // With active id 5, a run with id 5 is processed and a run with id 4 is skipped. The
        // payload must be an ExperimentRun because of the cast below.
        StoredState currentRun = getActiveSessionState();
        if (currentRun == null || currentRun.getRun().getRunId() <= oldExperimentState.getRunId()) {
            processRun((ExperimentRun) oldExperimentState, serverConfig, currentState, newIds, snapshot);
        }
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserAttributes(String userAttributes) {
        this.userAttributes = userAttributes;
    }

    /**
     * Package-visible factory for the removal notifier; addedTask builds its counterpart.
     */
    static AbstractTask removedTask(final Payload lastId, final SnapshotList<ResultHandler> participants, final AbstractTask onCompletion) {
        return new RemovedNotifier(participants, onCompletion, lastId);
    }

    private static AbstractTask addedTask(final Payload lastId, final SnapshotList<ResultHandler> participants, final AbstractTask onCompletion) {
        return new AddedNotifier(participants, onCompletion, lastId);
    }

    /**
     * Builds and runs the removal notifier on the calling thread, with the handler list as it
     * stands at this call.
     */
    private void notifyRemoved(final Payload lastId, final AbstractTask onCompletion) {
        removedTask(lastId, SnapshotList.copyOf(participants), onCompletion).run();
    }

    /**
     * Same pattern as notifyRemoved, using the added notifier.
     */
    private void notifyAdded(final Payload lastId, final AbstractTask onCompletion) {
        addedTask(lastId, SnapshotList.copyOf(participants), onCompletion).run();
    }

    /**
     * Returns early unless syncing is enabled and an override is active. After applyRun sets the
     * count to 0, the first call persists the local store and the second reverts. Once reverted,
     * isOverridden is false, so later calls return early until the next applyRun.
     */
    void syncIfNeeded() {
        if (!config.getStorage().isSyncEnabled()) {
            return;
        }

        if (!isOverridden()) {
            return;
        }

        // Counts the calls while an override is active: the first persists the active store,
        // the second reverts to the base store
        ++syncDepth;

        if (syncDepth == 2) {
            revertToBaseSession();
        } else if (syncDepth == 1) {
            activeSession.persist();
        }
    }

    /**
     * The store switch, persist and markStale happen under the monitor. The async apply and the
     * record call happen after it is released.
     */
    public void applyRun(ExperimentRun experimentRun) {
        synchronized (this) {
            syncDepth = 0;
            Logger.debug(TAG, strings[15]);

            activeSession = localSession;
            activeSession.persist();
            activeSession.markStale();
        }

        // Applied with an empty experiment name and a null variant, unlike revertToBaseSession,
        // which passes the stored names.
        eventSink.applyRunAsync(experimentRun, "", null, true);

        // A JSON failure is logged and reported, but the switch to the local store above has
        // already happened and stays in place.
        try {
            remoteCaller.record(strings[13], getTimestamp(), JsonHelper.toMap(experimentRun.toJson()));
        } catch (JSONException e) {
            Logger.info(TAG, strings[14], e);
            config.getContext().report(EventType.INTERNAL_ERROR, e);
        }
    }

    /**
     * The outgoing store is persisted before the switch so its state is kept. The base state is
     * read under the same lock so it matches the store just made active.
     */
    public void revertToBaseSession() {
        StoredState sessionState;
        synchronized (this) {
            activeSession.persist();
            activeSession = baseSession;
            sessionState = activeSession.getState();
        }

        // Only an ExperimentRun is re-applied, using the stored experiment and variant names; a
        // null state or other payload skips the call.
        Payload experimentToRemove = sessionState == null ? null : sessionState.getRun();
        if (experimentToRemove instanceof ExperimentRun) {
            eventSink.applyRunAsync(
                    (ExperimentRun) experimentToRemove,
                    sessionState.getExperimentName(),
                    sessionState.getVariantName(),
                    true
            );
        }

        // Recorded with a one-element array holding null as its payload.
        remoteCaller.record(strings[9], getTimestamp(), new Object[1]);
    }

    /**
     * Applies a run given as a map; a null map reverts to the base session.
     */
    public void handleServerMap(Map<Object, Object> map) {
        // A null map means revert; a map that fails to parse is logged and reported, and nothing
        // else changes.
        if (map == null) {
            revertToBaseSession();
            return;
        }

        ExperimentRun experimentRun = null;
        try {
            experimentRun = ExperimentRun.fromJson(JsonHelper.toJsonObject(map), config);
        } catch (JSONException e) {
            Logger.info(TAG, strings[0], e);
            config.getContext().report(EventType.INTERNAL_ERROR, e);
        }

        if (experimentRun != null) {
            applyRun(experimentRun);
        }
    }

    /* package */
    synchronized void enrollRunInternal(ExperimentRun experimentRun, String experimentName,
                                        String variantName, boolean isLocalState, ServerConfig serverConfig,
                                        Set<Long> newUserParams, ConfigSnapshot configSnapshot,
                                        AbstractTask callback) {
        // The new state is built with its last flag set to true, and isLocalState forces the
        // changed path whatever sessionChanged says.
        StoredState oldSessionState = activeSession.getState();

        StoredState newSessionState = new StoredState(appKey, experimentName, variantName,
                config.getSettings().currentTime(), experimentRun, newUserParams, ObjectUtil.generateId(), true);

        // Only a changed session is processed again; otherwise the new state is just stored.
        boolean sessionChanged = isLocalState || sessionChanged(oldSessionState, newSessionState);

        // On a change, the new state is not stored here. It travels in ProcessRunTask with the run
        // id, which the removal notifier receives as its completion task.
        if (sessionChanged) {
            int newRunId = experimentRun.getRunId();
            notifyRemoved(experimentRun, new ProcessRunTask(this, newRunId, newSessionState, experimentRun, serverConfig, newUserParams, configSnapshot, callback));
        } else {
            // When unchanged, the new state replaces the stored one without reprocessing. For
            // example, old and new both have run id 4 and the same experiment and variant.
            activeSession.setState(newSessionState);
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Converts the variables into JSON-style maps.
     */
    private static Map<String, Map<Object, Object>> serializeValues(Map<String, Variable> values) throws JSONException {
        // Keeps each key and turns its Variable into a map through toJson and JsonHelper.toMap.
        Map<String, Map<Object, Object>> serialized = new HashMap<String, Map<Object, Object>>();

        for (Map.Entry<String, Variable> pair : values.entrySet()) {
            serialized.put(pair.getKey(), JsonHelper.toMap(pair.getValue().toJson()));
        }

        return serialized;
    }

    /**
     * A ClassCastException from a malformed entry is rethrown as JSONException, so callers handle
     * a single exception type. The first bad entry aborts the whole conversion.
     */
    private Map<String, Variable> deserializeValues(Map<String, Map<Object, Object>> values) throws JSONException {
        Map<String, Variable> deserialized = new HashMap<String, Variable>();

        for (Map.Entry<String, Map<Object, Object>> entry : values.entrySet()) {
            try {
                deserialized.put(
                        entry.getKey(),
                        Variable.fromJson(
                                JsonHelper.toJsonObject(entry.getValue()),
                                config
                        )
                );
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }

        return deserialized;
    }

    /**
     * Takes the same argument order that updateState records: session map, values, overrides, run
     * ids, ids, names and upcoming changes. It rebuilds a snapshot and posts it as a REMOTE
     * change.
     */
    private synchronized void storeExperimentState(Map<Object, Object> sessionData,
                                                   Map<String, Map<Object, Object>> values,
                                                   Map<String, Map<Object, Object>> overriddenValues,
                                                   Map<String, Long> runIds, Set<Long> newIds,
                                                   Set<String> experimentNames,
                                                   List<Object> upcomingChanges) {
        try {
            ExperimentSnapshot oldState = currentState;
            // currentState is assigned only after every conversion and the constructor succeed, so
            // a JSON or SdkException failure leaves the previous snapshot in place.
            currentState = new ExperimentSnapshot(StoredState.fromJson(JsonHelper.toJsonObject(sessionData), config),
                    deserializeValues(values), deserializeValues(overriddenValues), runIds, newIds,
                    experimentNames,
                    ExperimentInfo.fromJsonArray(JsonHelper.toJsonArray(upcomingChanges)));
            notifyStateChange(oldState, currentState, ChangeOrigin.REMOTE);
        } catch (JSONException e) {
            Logger.info(TAG, strings[11], e);
            config.getContext().report(EventType.INTERNAL_ERROR, e);
        } catch (SdkException e) {
            Logger.info(TAG, strings[10], e);
            config.getContext().report(EventType.INTERNAL_ERROR, e);
        }
    }

    private synchronized void updateState(StoredState sessionState, Map<String, Variable> values,
                                          Map<String, Variable> overriddenValues, Map<String, Long> runIds,
                                          Set<Long> newIds, Set<String> experimentNames,
                                          List<ExperimentInfo> upcomingChanges) {
        // Because currentState is replaced before the record call, the getTimestamp checksum sent
        // reflects the new snapshot.
        ExperimentSnapshot oldState = this.currentState;
        currentState = new ExperimentSnapshot(sessionState, values, overriddenValues,
                runIds, newIds, experimentNames, upcomingChanges);
        notifyStateChange(oldState, currentState, ChangeOrigin.LOCAL);

        // A serialization failure is only logged and reported; the new snapshot and its posted
        // change stand.
        try {
            remoteCaller.record(strings[17], getTimestamp(),
                    JsonHelper.toMap(sessionState.toJson()), serializeValues(values),
                    serializeValues(overriddenValues), runIds, newIds, experimentNames,
                    JsonHelper.toList(ExperimentInfo.toJsonArray(upcomingChanges)));
        } catch (JSONException e) {
            Logger.info(TAG, strings[16], e);
            config.getContext().report(EventType.INTERNAL_ERROR, e);
        }
    }

    /**
     * Processes the run and extracts its variables, run ids and upcoming changes.
     */
    synchronized void processRun(ExperimentRun experimentRun,
                                         ServerConfig serverConfig,
                                         StoredState sessionState,
                                         Set<Long> newIds, ConfigSnapshot configSnapshot) {
        // newChanges starts from the server's experiment list, and server entries the visit did
        // not reach are appended further down.
        List<ExperimentState> newChanges = new ArrayList<>(serverConfig.getExperimentList());
        Map<Long, ExperimentState> newIdsServer = serverConfig.getExperimentMap();
        // The run's metadata is recorded before the snapshot takes clock.current(), so the stats
        // include this run. Every later condition evaluation uses this enriched snapshot.
        clock.record(experimentRun.getMetadata(), configSnapshot);
        configSnapshot = configSnapshot.withStats(clock.current()).withStatus(executor.getStatus()).withRunId(experimentRun.getRunId());
        Map<String, Variable> variables = new HashMap<String, Variable>();
        Map<String, Variable> overrides = new HashMap<String, Variable>();
        Map<String, Long> runIds = new HashMap<String, Long>();
        Map<Long, ExperimentState> experimentVisitedIds = new HashMap<Long, ExperimentState>();
        Set<Long> enrolledIds = new HashSet<Long>();
        List<ExperimentInfo> upcomingChanges = new ArrayList<ExperimentInfo>();

        AttributeCollector attributesData = AttributeCollector.create();

        // True when the run's own conditions do not all match
        boolean mismatch = !ExperimentsManager.allMatch(experimentRun.getConditions(), configSnapshot);

        // Override values are collected only when no ids were passed in.
        if (newIds.isEmpty()) {
            visitRunAttributes(experimentRun, overrides, runIds, upcomingChanges, configSnapshot, config);
        }

        // Names come from a separate visit filtered by the same ids and targeting, and become the
        // snapshot's experiment names.
        Set<String> enrolledExperimentNames = collectRunKeys(experimentRun, newIds, configSnapshot);

        visitRun(experimentRun, newIdsServer, experimentVisitedIds, variables, enrolledIds, runIds, upcomingChanges, attributesData,
                newIds, configSnapshot, userId, userAttributes, config);

        // A rule's info is added when any of its any-conditions is true, or when all its
        // all-conditions hold and the run's own conditions matched. For example, a rule whose
        // all-conditions list is null counts as all matching, so it is added exactly when mismatch
        // is false.
        for (RunRule rule : experimentRun.getRules()) {
            if (anyMatch(rule.getAnyConditions(), configSnapshot) || (allMatch(rule.getAllConditions(), configSnapshot) && !mismatch))
            {
                upcomingChanges.add(rule.getInfo());
            }
        }

        // Keep the server entries that the visit did not take over
        for (Map.Entry<Long, ExperimentState> entry : newIdsServer.entrySet()) {
            if (!experimentVisitedIds.containsKey(entry.getKey())) {
                newChanges.add(entry.getValue());
            }
        }

        // Stores the collected attributes, then the snapshot built from the maps filled by the
        // visits. The ids enrolled during visitRun become the snapshot's enrolled ids.
        storage.update(attributesData.result());
        updateState(sessionState, variables, overrides, runIds, enrolledIds, enrolledExperimentNames, upcomingChanges);

        // Visited entries and the remaining changes are sent in a new ServerConfig to the worker
        // thread.
        notifyListeners(new ServerConfig(experimentVisitedIds, newChanges, -1L));

        Logger.verbose(TAG, strings[1] + enrolledExperimentNames);
        Logger.info(TAG, strings[2]);
    }

    // Determine if any condition matches the current state
    private static boolean anyMatch(List<RuleCondition> conditions, ConfigSnapshot configSnapshot) {
        // An empty list gives false, and a condition that evaluates to null counts as no match.
        for (RuleCondition condition : conditions) {
            Boolean targeted = condition.evaluate(configSnapshot);

            if (targeted != null && targeted) {
                return true;
            }
        }

        return false;
    }

    // Determine if all conditions match the current state; no conditions count as a match
    private static boolean allMatch(List<RuleCondition> conditions, ConfigSnapshot configSnapshot) {
        // A null or empty list gives true, while a condition that evaluates to null fails the
        // whole check; for example, conditions yielding true and null give false.
        if (conditions == null) {
            return true;
        }

        for (RuleCondition condition : conditions) {
            Boolean targeted = condition.evaluate(configSnapshot);

            if (targeted == null || !targeted) {
                return false;
            }
        }

        return true;
    }

    // Visit the run once to collect the names of the experiments it matches.
    private static Set<String> collectRunKeys(ExperimentRun experimentRun, Set<Long> newIds, ConfigSnapshot configSnapshot) {
        // The same IdFilter and TargetingFilter instances are both registered as filters on the
        // walk and assigned to the name collector.
        NameCollector visitor = new NameCollector();
        IdFilter matchingParamsAlgorithm = new IdFilter(newIds);
        visitor.idFilter = matchingParamsAlgorithm;
        TargetingFilter matchingTargetingVisitor = new TargetingFilter(configSnapshot);
        visitor.targetingFilter = matchingTargetingVisitor;
        FilteredVisitor tagCollectingAlgorithm = new FilteredVisitor(visitor);
        tagCollectingAlgorithm.addFilter(matchingParamsAlgorithm);
        tagCollectingAlgorithm.addFilter(matchingTargetingVisitor);
        experimentRun.accept(tagCollectingAlgorithm);
        return visitor.names;
    }

    // Visit the run to collect variables, run ids, enrolled ids, upcoming changes and attributes
    private static void visitRun(ExperimentRun experimentRun, Map<Long, ExperimentState> newIds,
                                 Map<Long, ExperimentState> experimentVisitedIds, Map<String, Variable> variables,
                                 Set<Long> enrolledIds, Map<String, Long> runIds,
                                 List<ExperimentInfo> upcomingChanges,
                                 AttributeCollector attributesData, Set<Long> currentRunIds, ConfigSnapshot configSnapshot,
                                 String userId, String userAttributes, SettingsProvider config) {
        // Collectors are nested: the config extractor wraps a composite of the config visitor and
        // the attribute extractor, and the RunVisitor drives them with the user id and attributes.
        ConfigVisitor configVisitor =
                new ConfigVisitor(newIds, experimentVisitedIds, enrolledIds, variables, runIds, upcomingChanges, config);
        ConfigExtractor configExtractingDecorator =
                new ConfigExtractor(null);
        AttributeExtractor attributesExtractingDecorator =
                new AttributeExtractor(attributesData);
        CompositeVisitor attributesBinderDecorator =
                new CompositeVisitor(configExtractingDecorator, new CompositeVisitor(configVisitor, attributesExtractingDecorator));
        TargetingFilter matchingTargetingVisitor = new TargetingFilter(configSnapshot);

        RestrictionFilter matchingRestrictionsVisitor = new RestrictionFilter();

        ConditionFilter condition = new ConditionFilter();

        IdFilter matchingParamsAlgorithm = new IdFilter(currentRunIds);

        EnrollmentFilter enrollingVisitor = new EnrollmentFilter();
        RunVisitor biVisitor =
                new RunVisitor(userId, userAttributes, attributesBinderDecorator);

        // Filters are registered in the order targeting, ids, restrictions, condition, enrollment.
        biVisitor.addFilter(matchingTargetingVisitor);
        biVisitor.addFilter(matchingParamsAlgorithm);
        biVisitor.addFilter(matchingRestrictionsVisitor);
        biVisitor.addFilter(condition);
        biVisitor.addFilter(enrollingVisitor);

        // The cross-links between filters and visitors are all assigned after construction and
        // before accept starts the walk. The restriction filter is also pointed back at the
        // RunVisitor that holds it.
        condition.restrictionFilter = matchingRestrictionsVisitor;
        condition.targetingFilter = matchingTargetingVisitor;
        condition.idFilter = matchingParamsAlgorithm;
        matchingRestrictionsVisitor.runVisitor = biVisitor;
        configExtractingDecorator.targetingFilter = matchingTargetingVisitor;
        configExtractingDecorator.idFilter = matchingParamsAlgorithm;
        configExtractingDecorator.conditionFilter = condition;
        attributesExtractingDecorator.conditionFilter = condition;
        configVisitor.enrollmentFilter = enrollingVisitor;
        configVisitor.conditionFilter = condition;

        experimentRun.accept(biVisitor);
    }

    // Visit the run to collect the override values
    private static void visitRunAttributes(ExperimentRun experimentRun,
                                           Map<String, Variable> overrides, Map<String, Long> runIds,
                                           List<ExperimentInfo> upcomingChanges, ConfigSnapshot configSnapshot,
                                           SettingsProvider config) {
        // The override filter and targeting filter both gate the walk and are assigned to the
        // override visitor, which fills overrides, run ids and upcoming changes.
        OverrideVisitor visitor = new OverrideVisitor(overrides, runIds, upcomingChanges, config);
        OverrideFilter viv = new OverrideFilter();
        visitor.overrideFilter = viv;
        TargetingFilter matchingTargetingVisitor = new TargetingFilter(configSnapshot);
        visitor.targetingFilter = matchingTargetingVisitor;
        FilteredVisitor visitingDecorator = new FilteredVisitor(visitor).addFilter(matchingTargetingVisitor).addFilter(viv);
        experimentRun.accept(visitingDecorator);
    }

    /**
     * Determines whether the new session state differs from the old one: there is no old state,
     * the new run is newer, the old run is no ExperimentRun, or experiment or variant differ.
     */
    private static boolean sessionChanged(StoredState oldState, StoredState newState) {
        // Checks run in order and the first true one decides. For example, an old run with id 3
        // that is not an ExperimentRun, paired with a new run with id 3, counts as changed by the
        // third check. A lower new run id with the same names counts as unchanged, and the old
        // state's run must be non-null.
        boolean sessionChanged = false;

        if (oldState == null) {
            sessionChanged = true;
        } else if (newState.getRun().getRunId() > oldState.getRun().getRunId()) {
            sessionChanged = true;
        } else if (!(oldState.getRun() instanceof ExperimentRun)) {
            sessionChanged = true;
        } else if (!newState.getExperimentName().equals(oldState.getExperimentName())) {
            sessionChanged = true;
        } else if (!newState.getVariantName().equals(oldState.getVariantName())) {
            sessionChanged = true;
        }

        return sessionChanged;
    }

    /**
     * Copy-on-write list, so it can be iterated while addListener adds to it.
     */
    List<ExperimentsListener> listeners = new CopyOnWriteArrayList<ExperimentsListener>();

    public synchronized void addListener(ExperimentsListener listener) {
        listeners.add(listener);
    }

    /**
     * Change handling runs later on the worker thread, while the record call runs right away with
     * the checksum of the current snapshot.
     */
    private synchronized void notifyListeners(final ServerConfig newConfig) {
        // Notify on another thread
        config.getSettings().post(Threads.WORKER, new ConfigChangedTask(this, newConfig));
        remoteCaller.record(strings[12], getTimestamp());
    }

    private synchronized void startSync() {
        // Posts a SyncTask to the worker thread rather than syncing inline.
        config.getSettings().post(Threads.WORKER, new SyncTask(this));
    }

    private synchronized void notifyStateChange(ExperimentSnapshot oldState, ExperimentSnapshot newState, ChangeOrigin changeInfo) {
        // Posted to the worker thread, so listeners get the old and new snapshots outside this
        // monitor.
        config.getSettings().post(Threads.WORKER, new StateChangedTask(this, oldState, newState, changeInfo));
    }

    /**
     * Reference comparison of the two stores, true exactly while a store other than the base one
     * is active.
     */
    final synchronized boolean isOverridden() {
        return activeSession != baseSession;
    }

    public synchronized StoredState getActiveSessionState() {
        return activeSession.getState();
    }

    /**
     * Returns an empty set until a snapshot exists.
     */
    public synchronized Set<Long> getParticipantIds() {
        if (currentState != null) {
            return currentState.getEnrolledIds();
        }

        return Collections.emptySet();
    }

    /**
     * May return null before any snapshot has been built or parsed.
     */
    public synchronized ExperimentSnapshot getCurrentState() {
        return currentState;
    }
}
