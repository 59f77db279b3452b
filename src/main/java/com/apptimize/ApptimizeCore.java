/*
 * Coordinates an A/B testing client. It keeps the set of selected test ids, user and context
 * attributes, and the registered listeners. It asks ExperimentsManager to rebuild the current
 * experiment snapshot whenever attributes or enrollment change. It records participation, events
 * and values through ApptimizeClient and ConfigStore, and queues uploads through EnvHost. Almost
 * all mutable state is guarded by the instance monitor, and a volatile stopped flag turns most
 * public calls into no-ops after shutdown. The constructor must build syncManager, attach envHost
 * and restore selectedIds before its final refresh, because refresh reads all three. Listener
 * callbacks are posted to the main thread.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Most state changes happen under this object's monitor. Listener lists are copy-on-write, so
 * notifyEvent and notifyRunEnded can walk them without holding the lock. Listener callbacks are
 * built under the lock but run later on the main thread.
 */
public class ApptimizeCore {
    /**
     * Assigned at the end of the static initializer, after the string table is filled.
     */
    static final String TAG;
    final boolean trackingEnabled;
    private final StateStore stateStore;
    private final ApptimizeClient client;
    private final AttributeSource attributeSource;
    /**
     * Holds the ServerConfig state and its last version, and keeps the per-event numeric values
     * that addValue and setValue change.
     */
    private final ConfigStore stateManager;
    /**
     * Attribute maps keyed by AttributeKey. update reports whether the stored values changed, and
     * the callers use that to decide whether to refresh or re-record.
     */
    private final AttributeManager attributes;
    private final ExperimentStats stats;
    private final VariantStore variants;
    /**
     * Per-test participation record. recordParticipation takes a test id and its weight and
     * returns the "newly" flag passed to run listeners. It also supplies the participation
     * timestamps used in buildTestInfo.
     */
    private final ParticipationCache participationCache;
    /**
     * Owns the current ExperimentSnapshot, the active session state and the participant id set
     * that getSelectedIds returns.
     */
    private final ExperimentsManager syncManager;
    private final String appKey;
    private String userId;
    private String userName;
    final EnvHost envHost;
    private final Context context;
    private final TaskExecutor executor;
    /**
     * Taken from tracker at construction. saveSettings persists its current() value into the
     * stored state.
     */
    private final SessionSource settings;
    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    /**
     * Copy-on-write so notifyExperimentsProcessed can copy it and hand the copy to the main thread
     * while other threads add or remove listeners.
     */
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners;
    private final AttributeLookup attributeLookup;
    /**
     * reportEnrollment calls the reflected methods only when this is true and both Method fields
     * were found.
     */
    private final boolean useReflection;
    /**
     * Both Method fields are filled by initReflection. They stay null if the class or either
     * method is missing, which turns reportEnrollment into a no-op.
     */
    private Method setMethod;
    private Method setListMethod;
    /**
     * Changed only on the storage owner thread; calls from other threads are posted there through
     * scheduler, so no lock guards it.
     */
    private int refCount;
    private SyncScheduler scheduler;
    private List<EventListener> eventListeners;
    /**
     * Test ids already reported as run in the current config cycle. updateConfig clears it. A
     * false result from add is how runVariant and finishRun detect a repeat run.
     */
    private final Set<Long> notifiedIds;
    /**
     * Restored from the stored state in the constructor, changed by enroll, unenroll and
     * clearSelectedIds, and written back by persistState.
     */
    final private Set<Long> selectedIds;
    private SdkConfig sdkConfig;

    private SettingsProvider tracker;

    public ApptimizeCore(StateStore stateStore,
                         ApptimizeClient client,
                         AttributeSource attributeSource,
                         ConfigStore stateManager,
                         AttributeManager attributes,
                         ExperimentStats stats,
                         VariantStore variants,
                         ParticipationCache participationCache,
                         Apptimize.OnExperimentRunListener experimentRunListener,
                         Apptimize.OnTestRunListener testRunListener,
                         Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                         List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                         AttributeLookup attributeLookup,
                         String instanceId,
                         String appKey,
                         String userId,
                         Map<String, Object> userAttributes,
                         Map<String, Object> contextAttributes,
                         NodeProvider primaryEndpoint,
                         NodeProvider secondaryEndpoint,
                         ResultHandler externalProvider,
                         EnvHost envHost,
                         Context context,
                         SettingsProvider tracker,
                         SdkConfig sdkConfig,
                         boolean trackingEnabled,
                         boolean useReflection) {
        // The lists are created before any field copy so that the listeners passed in can be
        // appended to a fresh copy-on-write list further down.
        this.processedListeners = new CopyOnWriteArrayList<>();
        this.eventListeners = new CopyOnWriteArrayList<>();
        this.notifiedIds = new HashSet<>();
        // tracker must be non-null: it is dereferenced here before any other field is set.
        this.settings = tracker.getSettings();
        this.stateStore = stateStore;
        this.client = client;
        this.attributeSource = attributeSource;
        this.stateManager = stateManager;
        this.attributes = attributes;
        this.stats = stats;
        this.variants = variants;
        this.participationCache = participationCache;
        this.attributeLookup = attributeLookup;
        this.appKey = appKey;
        this.userId = userId;
        this.envHost = envHost;
        this.context = context;
        this.tracker = tracker;
        this.experimentRunListener = experimentRunListener;
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;
        this.trackingEnabled = trackingEnabled;
        this.sdkConfig = sdkConfig;
        this.useReflection = useReflection;
        // A serial executor, so the ApplyRunTask jobs queued by applyRunAsync run one at a time in
        // submission order.
        this.executor = new TaskExecutor(Threads.SERIAL);
        // Resolves the reflected methods before anything can call reportEnrollment, including the
        // refresh at the end of this constructor.
        initReflection();
        // If the reflective lookup for the builder throws NoSuchMethodException, the error is
        // logged and a scheduler is built without the registered method, so construction still
        // completes.
        try {
            scheduler = new SyncSchedulerBuilder(this)
                    .withMethod(STRINGS[39], ApptimizeCore.class.getDeclaredMethod("", Integer.class))
                    .build(tracker.getStorage());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[40], e);
            scheduler = new SyncSchedulerBuilder(this).build(tracker.getStorage());
        }
        // Variant changes are reported back to this instance through VariantChangeListener.
        variants.addListener(new VariantChangeListener(this));
        // Three providers are handed to ExperimentsManager in a fixed order: the SDK config
        // source, the variant store's provider, then the external provider.
        List providers = new ArrayList<>();
        providers.add(new SdkConfigSource(sdkConfig));
        providers.add(variants.getProvider());
        providers.add(externalProvider);
        // syncManager must exist before envHost.attach and before the final refresh, since both
        // paths reach back into this object and into syncManager.
        syncManager = new ExperimentsManager(stateStore, primaryEndpoint, secondaryEndpoint, providers, this, sdkConfig,
                stats, userId, instanceId, appKey, tracker, variants.getSource());
        envHost.attach(this);
        syncManager.addListener(new SyncListener(this));
        // Selected ids survive a restart when a stored state exists. With no stored state the set
        // starts empty. Either way the final field is assigned exactly once.
        StoredState storedSession = stateStore.getState();
        if (storedSession != null) {
            selectedIds = storedSession.getSelectedIds();
            Logger.info(TAG, STRINGS[38] + selectedIds.toString());
        } else {
            selectedIds = new HashSet<>();
        }
        // Runs last because refresh uses stateManager, syncManager, selectedIds and evalContext(),
        // all of which must already be set.
        refresh(userAttributes, contextAttributes);
    }

    /**
     * Sends an unenrollment notice with reason CUSTOMER_USER_ID_CHANGED for every test enrolled in
     * the given snapshot. A null snapshot sends nothing. setUserId calls it before the id changes,
     * so the notices describe the old user's enrollments.
     */
    private void unenrollStale(ExperimentSnapshot oldSnapshot) {
        if (oldSnapshot != null) {
            List<TestRecord> alreadyEnrolledTests = oldSnapshot.selectByIds(oldSnapshot.getEnrolledIds());
            for (TestRecord test : alreadyEnrolledTests) {
                notifyUnenrolled(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
            }
        }
    }

    /**
     * Delegates the diff to ExperimentSnapshot.reconcile, with SnapshotChangeHandler receiving the
     * changes. setUserId passes null as the old snapshot.
     */
    void reconcileSnapshots(ExperimentSnapshot oldSnapshot, ExperimentSnapshot newSnapshot) {
        ExperimentSnapshot.reconcile(oldSnapshot, newSnapshot, new SnapshotChangeHandler(this));
    }

    private synchronized void refresh(Map<String, Object> userAttributes,
                                      Map<String, Object> contextAttributes) {
        refreshWithTask(userAttributes, contextAttributes, new DefaultRefreshTask(this));
    }

    /**
     * Merges the given attribute maps, then asks syncManager to apply the current server config
     * with the selected ids and a fresh evaluation context. The result goes to RefreshResultTask,
     * which also carries the changed flag, the config and the caller's task.
     */
    private synchronized void refreshWithTask(Map<String, Object> userAttributes,
                                              Map<String, Object> flags,
                                              AbstractTask task) {
        // Uses the non-short-circuit | so the second update always runs. For example, if the user
        // attributes change (true), the context map is still merged, and changed ends up true.
        boolean changed = attributes.update(AttributeKey.USER_ATTRIBUTES, userAttributes)
                | attributes.update(AttributeKey.CONTEXT, flags);
        final ServerConfig state = stateManager.getState();
        syncManager.applyServerConfig(state, selectedIds, evalContext(), new RefreshResultTask(this, changed, state, task));
    }

    /**
     * Refreshes the participation cache from the snapshot being replaced. On the first pass it
     * records enrollments for every selected id with its timing. An upload is triggered when the
     * config's version is newer than the last one seen, for example 5 against 4, or when the
     * client still has pending data.
     */
    synchronized void applyConfig(boolean isInit,
                                          ServerConfig state) {
        Logger.verbose(TAG, STRINGS[50]);
        ExperimentSnapshot oldSnapshot = getCurrentState();
        if (oldSnapshot != null) {
            participationCache.update(oldSnapshot);
        }
        if (isInit) {
            List<TimingRecord> timing = new LinkedList<>();
            for (Long testId : getSelectedIds()) {
                timing.add(getTimingRecord(testId));
            }
            client.recordEnrollments(getSelectedIds(), timing);
        }
        if (state.getVersion() > stateManager.getLastVersion() || client.hasPending()) {
            envHost.triggerUpload();
        }
    }

    /**
     * Returns at once after shutdown. Otherwise it runs the internal enrollment path against the
     * current config and selected ids, with no follow-up task.
     */
    synchronized void applyRun(ExperimentRun experimentStore,
                               String attributesHash,
                               String userId,
                               boolean tentativeEnrollment) {
        if (stopped) {
            return;
        }
        syncManager.enrollRunInternal(experimentStore, attributesHash, userId, tentativeEnrollment,
                stateManager.getState(), selectedIds,
                evalContext(),
                null);
    }

    /**
     * Not synchronized: it only queues an ApplyRunTask on the serial executor and returns without
     * waiting.
     */
    void applyRunAsync(ExperimentRun experimentStore,
                       String attributesHash,
                       String userId,
                       boolean tentativeEnrollment) {
        executor.execute(new ApplyRunTask(this, experimentStore, attributesHash, userId, tentativeEnrollment));
    }

    /**
     * Like applyRun, but uses syncManager.enrollRun and passes the caller's task on for completion
     * handling.
     */
    public synchronized void applyRunWithTask(ExperimentRun experimentStore,
                                              String attributesHash,
                                              String userId,
                                              AbstractTask task) {
        if (stopped) {
            return;
        }
        syncManager.enrollRun(experimentStore,
                attributesHash,
                userId,
                stateManager.getState(),
                selectedIds,
                evalContext(),
                task);
    }

    public synchronized void applyResponse(ExperimentRun experimentStore) {
        if (stopped) {
            return;
        }
        syncManager.applyRun(experimentStore);
    }

    public synchronized void revert() {
        if (stopped) {
            return;
        }
        syncManager.revertToBaseSession();
    }

    /**
     * Volatile because several unsynchronized methods read it before taking the lock. It is set
     * only by shutdown, and nothing shown sets it back.
     */
    volatile boolean stopped = false;
    List<Callback> callbacks = new CopyOnWriteArrayList();

    /**
     * Starts a new config cycle. Clearing notifiedIds lets each test be reported as run once
     * again. The timing list is built from getSelectedIds before the session is recorded.
     */
    synchronized void updateConfig(boolean isInit, ServerConfig state) {
        notifiedIds.clear();
        List<TimingRecord> timing = new LinkedList<>();
        for (Long testId : getSelectedIds()) {
            timing.add(getTimingRecord(testId));
        }
        if (isInit) {
            // An init pass records the session with number -1; later passes use the active run's
            // sequence number, so an active session is required there.
            client.recordSession(-1, getSelectedIds(), timing);
        } else {
            int sessionNumber = getActiveSession().getRun().getSequenceNumber();
            client.recordSession(sessionNumber, getSelectedIds(), timing);
        }
        participationCache.update(getCurrentState());
        stateManager.updateState(state.getExperimentMap(), state.getExperimentList());
        Map<String, Object> sdkAttrs;
        // A RuntimeException from the attribute lookup is logged and replaced by an empty map, so
        // the rest of the update still runs.
        try {
            sdkAttrs = attributeLookup.fetch();
        } catch (RuntimeException e) {
            Logger.error(TAG, STRINGS[47], e);
            sdkAttrs = new HashMap<>();
        }
        // Enrollments are recorded again only when the fetched flag attributes actually changed
        // the stored flags, reusing the timing list built above.
        if (attributes.update(AttributeKey.FLAGS, sdkAttrs)) {
            client.recordEnrollments(getSelectedIds(), timing);
        }
        envHost.scheduleUpload();
        scheduleSync();
        notifyExperimentsProcessed();
    }

    /**
     * Queues a SyncTask on the worker thread and returns without waiting for it.
     */
    final synchronized void scheduleSync() {
        Threads.WORKER.submit(new SyncTask(this));
    }

    /**
     * Copies the listener list under the lock, then posts one ProcessedNotifier with that copy to
     * the main thread. Listeners added after the copy are not called for this round.
     */
    final void notifyExperimentsProcessed() {
        List<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this) {
            listeners = new LinkedList<>(this.processedListeners);
        }
        MainThreadPoster.runOnMainThread(new ProcessedNotifier(this, listeners));
    }

    /**
     * Reads the listener under the lock but builds the test info and posts the callback outside
     * it. Nothing is built when no listener is set.
     */
    void notifyUnenrolled(final TestRecord test, final Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            listener = this.enrollmentListener;
        }
        if (listener != null) {
            final ApptimizeTestInfo info = buildTestInfo(test);
            MainThreadPoster.runOnMainThread(new UnenrollmentNotifier(this, listener, info, reason));
        }
    }

    /**
     * Same pattern as notifyUnenrolled, posting an EnrollmentNotifier instead.
     */
    void notifyEnrolled(TestRecord test) {
        Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            listener = this.enrollmentListener;
        }
        if (listener != null) {
            final ApptimizeTestInfo info = buildTestInfo(test);
            MainThreadPoster.runOnMainThread(new EnrollmentNotifier(this, listener, info));
        }
    }

    /**
     * Gathers the inputs used to evaluate experiments. The session number is 0 when there is no
     * active session, otherwise the active run's sequence number, for example 3 when that run's
     * sequence is 3.
     */
    final synchronized ConfigSnapshot evalContext() {
        int sessionNumber = (getActiveSession() != null)
                ? getActiveSession().getRun().getSequenceNumber()
                : 0;
        return new ConfigSnapshot(attributeLookup,
                getAllAttributes(),
                getRawAttributes(),
                getStats(),
                getAttributeRecords(),
                getEnrolledVariants(),
                sdkConfig.getOptions(),
                sessionNumber);
    }

    /**
     * Adding an id that is already selected leaves the set unchanged but still refreshes and
     * persists. The refresh runs before persistState writes the set.
     */
    public synchronized void enroll(Long testId) {
        if (stopped) {
            return;
        }
        selectedIds.add(testId);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistState();
    }

    /**
     * Removing an id that is not selected still triggers the refresh and the persist.
     */
    public synchronized void unenroll(Long testId) {
        if (stopped) {
            return;
        }
        selectedIds.remove(testId);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistState();
    }

    public synchronized void clearSelectedIds() {
        if (stopped) {
            return;
        }
        selectedIds.clear();
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistState();
    }

    public synchronized void addCallback(Callback callback) {
        this.callbacks.add(callback);
    }

    public synchronized void addEventListener(EventListener listener) {
        this.eventListeners.add(listener);
    }

    /**
     * Requires an existing stored state. Without one it logs and returns, so selections made
     * before a state exists are not saved. The stored state is replaced with the result of
     * withSelectedIds.
     */
    public synchronized void persistState() {
        if (stopped) {
            return;
        }
        StoredState currentSession = stateStore.getState();
        if (currentSession == null) {
            Logger.error(TAG, STRINGS[46]);
            return;
        }
        StoredState newSession = currentSession.withSelectedIds(selectedIds);
        stateStore.setState(newSession);
    }

    /**
     * Same guard as persistState, but stores the settings' current value instead of the selected
     * ids.
     */
    public synchronized void saveSettings() {
        if (stopped) {
            return;
        }
        StoredState currentSession = stateStore.getState();
        if (currentSession == null) {
            Logger.error(TAG, STRINGS[32]);
            return;
        }
        StoredState newSession = currentSession.withSettings(this.settings.current());
        stateStore.setState(newSession);
    }

    /**
     * Returns null when nothing is stored yet.
     */
    public synchronized Long getStoredSessionId() {
        final StoredState currentSession = this.stateStore.getState();
        return (currentSession != null) ? currentSession.getId() : null;
    }

    /**
     * Calls from other threads are posted to the scheduler and applied later on the storage owner
     * thread. When the count returns to 0, syncManager is flushed under the lock. For example, +1,
     * +1, -1, -1 flushes on the last call.
     */
    private void adjustRefCount(Integer change) {
        Logger.verbose(TAG, STRINGS[45] + change);
        if (!tracker.getStorage().isOwnerThread()) {
            this.scheduler.post(STRINGS[43], change);
            return;
        }
        refCount += change;
        Logger.verbose(TAG, STRINGS[44] + refCount);
        if (refCount == 0) {
            synchronized (this) {
                syncManager.flush();
            }
        }
    }

    public void registerWith(Registrar registrar) {
        registrar.addListener(new RegistrarCallback(this));
    }

    /**
     * Hands the events to the client unless stopped.
     */
    public void sendEvents(List<QueuedEvent> queued) {
        if (stopped) {
            return;
        }
        this.client.sendEvents(queued);
    }

    public void sendQueued(List<QueuedEvent> queued) {
        if (stopped) {
            return;
        }
        this.client.sendEvents(queued);
    }

    /**
     * Finds the variable by name in the current snapshot. The variant map is checked first, then
     * the overrides map, with a debug line that depends on whether the override is a TestConfig.
     * It returns null when stopped or when there is no snapshot.
     */
    public Variable getVariable(String varName) {
        if (stopped) {
            return null;
        }
        Long testId = null;
        try {
            synchronized (this) {
                ExperimentSnapshot snapshot = getCurrentState();
                if (snapshot != null) {
                    testId = snapshot.getTimestamps().get(varName);
                    Variable variable = snapshot.getVariantsByName().get(varName);
                    if (variable != null) {
                        return variable;
                    }
                    Variable mapVar = snapshot.getOverridesByName().get(varName);
                    if (mapVar != null) {
                        if (mapVar instanceof TestConfig) {
                            Logger.debug(TAG, STRINGS[68] + Constants.quote(varName) + STRINGS[71]);
                        } else {
                            Logger.debug(TAG, STRINGS[70] + Constants.quote(varName) + STRINGS[69]);
                        }
                    }
                    return mapVar;
                }
            }
            return null;
        } finally {
            if (testId != null) {
                notifyRunEnded(testId);
            }
        }
    }

    /**
     * Runs listeners on the calling thread.
     */
    private void notifyRunEnded(long testId) {
        for (EventListener listener : this.eventListeners) {
            listener.onRunEnded(testId);
        }
    }

    private void notifyEvent(String eventName, AttributeType eventType, Map<String, Object> attrs) {
        for (EventListener listener : this.eventListeners) {
            listener.onEvent(eventName, eventType, attrs);
        }
    }

    /**
     * Resolves the test and both listeners under the lock, and reports a new enrollment through
     * reportEnrollment while still holding it. If the snapshot's run is not an ExperimentRun or
     * the id is unknown, nothing is posted. Callbacks are posted to the main thread after the lock
     * is released.
     */
    private void notifyExperimentRun(Long testId, boolean newly) {
        final TestRecord test;
        Apptimize.OnExperimentRunListener listener;
        Apptimize.OnTestRunListener testListener;
        synchronized (this) {
            ExperimentSnapshot snapshot = getCurrentState();
            if (snapshot == null) {
                return;
            }
            listener = this.experimentRunListener;
            testListener = this.testRunListener;
            StoredState session = snapshot.getSource();
            Payload experiments = session.getRun();
            if (experiments instanceof ExperimentRun) {
                test = ((ExperimentRun) experiments).findTestRecord(testId);
                if (newly) {
                    this.reportEnrollment(test);
                }
            } else {
                test = null;
            }
        }
        if (test == null) {
            return;
        }
        Tracer.log(STRINGS[18] + newly + STRINGS[19] +
                ((listener != null) ? STRINGS[21] : STRINGS[20]) +
                " " + test.getPrimitiveTimestamp() + "" + test.getLabel() +
                "" + test.getKey());
        if (listener != null) {
            MainThreadPoster.runOnMainThread(new ExperimentRunNotifier(this, listener, test, newly));
        }
        if (testListener != null) {
            ApptimizeTestInfo apptimizeTestInfo = buildTestInfo(test);

            MainThreadPoster.runOnMainThread(new TestRunNotifier(this,
                    testListener, apptimizeTestInfo, newly));
        }
    }

    /**
     * Acts only when the name maps to a test id, that test exists, and the name is a real variant
     * rather than an override. Participation and the run notification happen on every call. The
     * work after the notifiedIds check runs only the first time a test runs in the current config
     * cycle.
     */
    public synchronized void runVariant(String varName) {
        if (stopped) {
            return;
        }
        ExperimentSnapshot snapshot = getCurrentState();
        if (snapshot == null) {
            return;
        }
        Long testId = snapshot.getTimestamps().get(varName);
        if (testId == null) {
            return;
        }
        TestRecord test = findTest(testId);
        if (test == null) {
            return;
        }

        if (snapshot.getVariantsByName().containsKey(varName)) {
            boolean whenRun = participationCache.recordParticipation(testId, test.getWeight());
            notifyExperimentRun(testId, whenRun);
            // On a repeat run this returns here, so the experiment removal, the participation
            // record, the counters and the upload request happen once per test per cycle.
            if (!notifiedIds.add(testId)) {
                return;
            }
            if (Tracer.current != null) {
                Tracer.log(STRINGS[42] + testId + "" + test.getLabel() + "" + test.getKey());
            }
            stateManager.removeExperiment(testId);
            client.recordParticipation(getTimingRecord(testId));
            updateCounters(testId);
            envHost.scheduleUpload();
        }
    }

    /**
     * Prefers the active session held by syncManager and falls back to the current snapshot's
     * source. It returns null when neither exists or when the run payload is not an ExperimentRun.
     */
    private TestRecord findTest(long testId) {
        StoredState session = syncManager.getActiveSessionState();
        if (session == null) {
            ExperimentSnapshot snapshot = this.getCurrentState();
            session = snapshot == null ? null : snapshot.getSource();
            if (session == null) {
                return null;
            }
        }
        Payload experiments = session.getRun();
        if (!(experiments instanceof ExperimentRun)) {
            return null;
        }
        ExperimentRun store = (ExperimentRun) experiments;
        return store.findTestRecord(testId);
    }

    /**
     * An unknown test still produces a record: the id is kept and priority and weight are -1. A
     * known test uses its own timestamp id, priority and weight.
     */
    private TimingRecord getTimingRecord(long testId) {
        TestRecord test = findTest(testId);
        if (test == null) {
            return new TimingRecord(testId, -1, -1);
        }
        return new TimingRecord(test.getPrimitiveTimestamp(), test.getPriority(), test.getWeight());
    }

    /**
     * Tests with weight -1 get no counters. Two counter keys are built, one from the test id and
     * priority and one from the seed and priority. Both are written with the weight unless both
     * already exist. Writes under COUNTERS do not trigger a refresh, as updateAttributes shows.
     */
    private void updateCounters(long testId) {
        TestRecord test = findTest(testId);
        if (test == null) {
            return;
        }
        if (test.getWeight() != -1) {
            String keyTest = "" + testId + "" + test.getPriority();
            String keyState = "" + test.getSeed() + "" + test.getPriority();
            if (attributes.getValue(AttributeKey.COUNTERS, keyTest) != null &&
                    attributes.getValue(AttributeKey.COUNTERS, keyState) != null) {
                Logger.debug(TAG, STRINGS[5]);
            } else {
                Logger.debug(TAG, STRINGS[8] + keyTest + STRINGS[6] +
                        keyState + STRINGS[7] + String.valueOf(test.getWeight()));
                setAttribute(AttributeKey.COUNTERS, keyTest, test.getWeight());
                setAttribute(AttributeKey.COUNTERS, keyState, test.getWeight());
            }
        }
    }

    /**
     * Called when a test run ends. After shutdown it only traces and returns.
     */
    public void finishRun(long testId) {

        if (stopped) {
            Checks.trace(STRINGS[0] + testId);
            return;
        }
        Checks.trace(STRINGS[3] + testId);

        synchronized (this) {
            // Repeat path: for a test already reported in this cycle, a selected test gets one
            // more notification with newly=false. This early return comes before the try, so
            // notifyRunEnded is not called on this path.
            if (!notifiedIds.add(testId)) {
                Checks.traceWith(STRINGS[2], testId);
                if (getSelectedIds().contains(testId)) {
                    Checks.traceWith(STRINGS[4], testId);
                    notifyExperimentRun(testId, false);
                }
                return;
            }
        }

        try {
            // The lock is taken again here. Between the two blocks another thread may run, but
            // notifiedIds already holds the id, so no other caller repeats this first-run work.
            synchronized (this) {
                stateManager.removeExperiment(testId);

                if (getSelectedIds().contains(testId)) {
                    Checks.traceWith(STRINGS[1], testId);
                    TimingRecord timingRecord = getTimingRecord(testId);
                    client.recordParticipation(timingRecord);
                    TestRecord test = this.findTest(testId);
                    boolean whenRun = false;
                    if (test != null) {
                        // whenRun stays false when the test record cannot be found, so listeners
                        // then see the run as not new.
                        whenRun = participationCache.recordParticipation(testId, test.getWeight());
                    }
                    notifyExperimentRun(testId, whenRun);

                    updateCounters(testId);
                }
                envHost.scheduleUpload();
            }
        } finally {
            // Run-ended listeners run outside the lock, even if recording above throws.
            notifyRunEnded(testId);
        }
    }

    /**
     * Adds the value to the named total and records an event carrying it. Unlike trackEvent,
     * listeners are notified while the lock is held.
     */
    public void recordValue(String eventName, double value) {
        if (stopped) {
            return;
        }
        synchronized (this) {
            stateManager.addValue(eventName, value);
            final Map<String, Object> properties = new HashMap<>();
            properties.put(STRINGS[15], value);
            client.recordEvent(eventName, AttributeType.EVENT, properties);
            notifyEvent(eventName, AttributeType.EVENT, properties);
            envHost.scheduleUpload();
        }
    }

    /**
     * Counts one occurrence and records an event with no properties.
     */
    public void recordEvent(String eventName) {
        if (stopped) {
            return;
        }
        synchronized (this) {
            stateManager.addValue(eventName, 1.0);
            final Map<String, Object> properties = new HashMap<>();
            client.recordEvent(eventName, AttributeType.EVENT, properties);
            notifyEvent(eventName, AttributeType.EVENT, properties);
            envHost.scheduleUpload();
        }
    }

    /**
     * The trace runs before the null check, so a null name is traced and then rejected with
     * NullPointerException. Listeners are notified before the lock is taken.
     */
    public void trackEvent(String eventName, AttributeType eventType, Map<String, Object> attrs) {
        if (stopped) {
            return;
        }
        if (Tracer.current != null) {
            Tracer.log(STRINGS[23] + eventType + STRINGS[22]
                    + (eventName == null ? STRINGS[24] : eventName) + "");
        }

        if (eventName == null) {
            throw new NullPointerException(STRINGS[25]);
        }
        notifyEvent(eventName, eventType, attrs);
        synchronized (this) {
            // ANALYTICS and PURCHASE events are forwarded to the client but not counted. Other
            // types are counted under the type's V3 prefix joined to the name from buildEventName.
            if (eventType != AttributeType.ANALYTICS && eventType != AttributeType.PURCHASE) {
                stateManager.addValue(eventType.getV3Prefix() + buildEventName(eventName, eventType, attrs), 1.0);
            }
            client.recordEvent(eventName, eventType, attrs);
            envHost.scheduleUpload();
        }
    }

    /**
     * Only PRODUCT and CART events build a name from their properties, so their property map must
     * be non-null. The name has an optional leading part, then a middle part chosen by comparing
     * one property with two fixed values, then an optional trailing part. A separator is added
     * only when something was already written. Other types return eventName unchanged.
     */
    private static String buildEventName(String eventName, AttributeType eventType, Map<String, Object> dataProperties) {
        if (eventType == AttributeType.PRODUCT || eventType == AttributeType.CART) {
            String ret = "";
            if (dataProperties.containsKey(STRINGS[54])) {
                ret += dataProperties.get(STRINGS[59]);
            }
            if (STRINGS[56].equals(dataProperties.get(STRINGS[60]))) {
                if (dataProperties.containsKey(STRINGS[61])) {
                    if (ret.length() > 0) {
                        ret += STRINGS[65];
                    }
                    ret += dataProperties.get(STRINGS[63]);
                }
            } else if (STRINGS[53].equals(dataProperties.get(STRINGS[66]))) {
                if (dataProperties.containsKey(STRINGS[62])) {
                    if (ret.length() > 0) {
                        ret += STRINGS[51];
                    }
                    ret += dataProperties.get(STRINGS[58]);
                }
            }
            if (dataProperties.containsKey(STRINGS[52])) {
                if (ret.length() > 0) {
                    ret += STRINGS[55] + dataProperties.get(STRINGS[57]) + "";
                } else {
                    ret += dataProperties.get(STRINGS[64]);
                }
            }
            return ret;
        }
        return eventName;
    }

    /**
     * Passes the attributes to the client and asks for an upload.
     */
    public void recordAttributes(String clientReadableNames,
                                 Map<String, Object> properties) {
        if (stopped) {
            return;
        }
        synchronized (this) {
            client.recordAttributes(clientReadableNames, properties);
            envHost.scheduleUpload();
        }
    }

    /**
     * Counts one occurrence of the action, with an empty property map that listeners also receive.
     */
    public void trackAction(String name) {
        if (stopped) {
            return;
        }
        Map<String, Object> attrs = new HashMap<>();
        notifyEvent(name, AttributeType.EVENT, attrs);
        synchronized (this) {
            stateManager.addValue(name, 1.0);
            client.recordEvent(name, AttributeType.EVENT, attrs);
            envHost.scheduleUpload();
        }
    }

    /**
     * Unlike recordValue, this replaces the stored value instead of adding to it.
     */
    public void setValue(String name, double value) {
        if (stopped) {
            return;
        }
        synchronized (this) {
            stateManager.setValue(name, value);
            final Map<String, Object> properties = new HashMap<>();
            properties.put(STRINGS[67], value);
            client.recordEvent(name, AttributeType.EVENT, properties);
            notifyEvent(name, AttributeType.EVENT, properties);
            envHost.scheduleUpload();
        }
    }

    /**
     * Captures the session, config, attributes, flag revision, pending batch and run events under
     * the lock. The network upload then runs outside it. The method returns early when there is no
     * active session or no events.
     */
    public void uploadEvents() {
        if (stopped) {
            return;
        }
        StoredState session;
        ServerConfig state;
        List<QueuedEvent> batch;
        List<QueuedEvent> events;
        Map<String, Object> attrs, flags;
        long flagsRevision;
        HttpURLConnection httpUrlConnection = null;
        synchronized (this) {
            session = syncManager.getActiveSessionState();
            if (session == null) {
                Logger.info(TAG, STRINGS[49]);
                return;
            }
            state = stateManager.getState();
            attrs = attributes.getCurrent();
            flags = attributes.getAll();
            flagsRevision = stateManager.getLastVersion();
            batch = client.getPendingEvents();
            events = session.getRun().getEvents();
            if (events == null || events.size() == 0) {
                Logger.info(TAG, STRINGS[48]);
                return;
            }
        }
        httpUrlConnection = envHost.upload(events, session, state,
                attrs, flags, flagsRevision, batch, this.getCurrentState());
        // The state is merged and the client is told about the upload only when a connection came
        // back. Only the batch captured above is passed to onUploaded.
        if (httpUrlConnection != null) {
            stateManager.mergeState(state);
            client.onUploaded(batch, httpUrlConnection);
        }
    }

    /**
     * The flag is set first so that calls on other threads start returning early while the client,
     * config store and host shut down.
     */
    public synchronized void shutdown() {
        this.stopped = true;
        this.client.stop();
        this.stateManager.shutdown();
        envHost.stop();
    }

    /**
     * Returns a new empty list when stopped or when no snapshot exists yet.
     */
    public synchronized List<ExperimentInfo> getExperimentInfos() {
        if (stopped) {
            return new ArrayList<>();
        }
        ExperimentSnapshot snapshot = syncManager.getCurrentState();
        if (snapshot == null) {
            return new ArrayList<>();
        }
        return snapshot.getEvents();
    }

    public synchronized StoredState getActiveSession() {
        return syncManager.getActiveSessionState();
    }

    public synchronized void setAttributes(final Map<String, Object> newAttributes) {
        updateAttributes(AttributeKey.USER_ATTRIBUTES, newAttributes);
    }

    /**
     * Wraps the single name and value in a SingleEntryMap so it goes through the same change check
     * as a bulk update.
     */
    public synchronized void setAttribute(final AttributeKey key, final String name, final Object value) {
        updateAttributes(key, new SingleEntryMap(this, name, value));
    }

    /**
     * A refresh runs only when the update changed something and the key is not COUNTERS. Counter
     * writes from updateCounters therefore never start a refresh.
     */
    public synchronized void updateAttributes(final AttributeKey key,
                                              final Map<String, Object> newAttributes) {
        if (stopped) {
            return;
        }
        boolean attributesChanged = attributes.update(key, newAttributes);

        if (attributesChanged && key != AttributeKey.COUNTERS) {
            this.refreshWith(STRINGS[33]);
        }
    }

    public synchronized void removeAttribute(AttributeKey key) {
        removeAttributes(Arrays.asList(key));
    }

    /**
     * Refreshes after every call, even when the list is empty or nothing was stored under the
     * keys.
     */
    public synchronized void removeAttributes(final List<AttributeKey> keys) {
        if (stopped) {
            return;
        }
        for (AttributeKey key : keys) {
            attributes.remove(key);
        }
        this.refreshWith(STRINGS[41]);
    }

    /**
     * Refreshes only when there is an active session whose run is an ExperimentRun. The reason
     * travels inside a ReasonRefreshTask.
     */
    synchronized void refreshWith(final String reason) {
        StoredState s = syncManager.getActiveSessionState();
        if (s == null || !(s.getRun() instanceof ExperimentRun)) {
            return;
        }
        this.refreshWithTask(Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(),
                new ReasonRefreshTask(this, reason));
    }


    /**
     * Looks up a class by name and two of its declared methods: one taking a String and a Map, one
     * taking a String and a String array. A missing class is logged at info level and missing
     * methods as a warning; the fields stay null either way.
     */
    private synchronized void initReflection() {
        try {
            Class<?> targetClass = Class.forName(STRINGS[12]);
            setMethod = targetClass.getDeclaredMethod(STRINGS[9], String.class, Map.class);
            setListMethod = targetClass.getDeclaredMethod(STRINGS[14], String.class, String[].class);
            Logger.info(TAG, STRINGS[10]);
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, STRINGS[11]);
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, STRINGS[13]);
        }
    }

    /**
     * Passes null as the target to invoke, so both reflected methods are called as static methods.
     * It sends one map for the new variant, then the list of every participated test built from
     * getTestInfos. Invocation failures are logged, not thrown.
     */
    public synchronized void reportEnrollment(final TestRecord newVariant) {
        if (this.setMethod == null || this.setListMethod == null)
            return;

        if (!this.useReflection)
            return;

        try {
            String groupName = STRINGS[27];
            String testName = newVariant.getLabel();
            String variantName = newVariant.getKey();
            Map<String, String> params = new HashMap<>();
            params.put(STRINGS[30], newVariant.getLabel());
            params.put(STRINGS[26], newVariant.getKey());
            params.put(STRINGS[31], testName + "" + variantName);
            setMethod.invoke(null, groupName, params);
            Map<String, ApptimizeTestInfo> testInfos = this.getTestInfos();
            ArrayList<String> tests = new ArrayList<>();
            for (String key : testInfos.keySet()) {
                ApptimizeTestInfo info = testInfos.get(key);
                if (!info.userHasParticipated()) {
                    continue;
                }
                String test = info.getTestName() + "" + info.getEnrolledVariantName();
                tests.add(test);
            }
            setListMethod.invoke(null, groupName, tests.toArray(new String[tests.size()]));
        } catch (IllegalAccessException e) {
            Logger.warn(TAG, STRINGS[28]);
        } catch (InvocationTargetException e) {
            Logger.warn(TAG, STRINGS[29]);
        }
    }

    /**
     * The expiry and participation dates are null when the record has no expiration or the cache
     * has no timestamp. The counter is read under the test-id-and-priority key that updateCounters
     * writes, and defaults to 0 when absent.
     */
    private ApptimizeTestInfo buildTestInfo(TestRecord def) {
        Long testId = def.getPrimitiveTimestamp();
        Date testExpires = null;
        if (def.getExpiration() != null) {
            testExpires = new Date(def.getExpiration());
        }
        Map<Long, Long> stamps = participationCache.getTimestamps();
        Date dateParticipated = null;
        if (stamps.containsKey(testId)) {
            dateParticipated = new Date(stamps.get(testId));
        }
        String counterName = "" + testId + "" + def.getPriority();
        Integer counterValue = (Integer) attributes.getValue(AttributeKey.COUNTERS, counterName);
        if (counterValue == null) {
            counterValue = 0;
        }

        return new ApptimizeTestInfo(
                def.getLabel(),
                def.getSeed(),
                def.getKey(),
                def.getKey(),
                testId,
                testExpires,
                dateParticipated,
                participationCache.hasParticipated(testId),
                def.getPriority(),
                def.getWeight(),
                counterValue,
                this.getUserId(),
                this.getAppKey());
    }

    /**
     * Covers only the ids from getSelectedIds that exist in the active run; unknown ids are logged
     * and skipped. Results are keyed by label, so two tests with the same label keep only the last
     * one. An empty map is returned when there is no active ExperimentRun.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> infos = new HashMap<>();

        StoredState session = syncManager.getActiveSessionState();
        if (session == null) {
            return Collections.unmodifiableMap(infos);
        }
        Payload experiments = session.getRun();
        if (!(experiments instanceof ExperimentRun)) {
            return Collections.unmodifiableMap(infos);
        }
        ExperimentRun store = (ExperimentRun) experiments;

        for (Long testId : getSelectedIds()) {
            TestRecord test = store.findTestRecord(testId);
            if (test == null) {
                Logger.warn(TAG, STRINGS[17] + testId + STRINGS[16]);
                continue;
            }
            ApptimizeTestInfo info = buildTestInfo(test);
            infos.put(test.getLabel(), info);
        }

        return Collections.unmodifiableMap(infos);
    }

    /**
     * Unlike getTestInfos, this covers every test record in the active run, not just selected
     * ones. It is keyed by the timestamp id, and each inner map is unmodifiable.
     */
    public synchronized Map<Long, Map<String, Object>> getTestMetadata() {
        Map<Long, Map<String, Object>> infos = new HashMap<>();

        StoredState session = syncManager.getActiveSessionState();
        if (session == null) {
            return Collections.unmodifiableMap(infos);
        }
        Payload experiments = session.getRun();
        if (!(experiments instanceof ExperimentRun)) {
            return Collections.unmodifiableMap(infos);
        }
        ExperimentRun store = (ExperimentRun) experiments;
        for (TestRecord test : store.getTestRecords()) {
            Map<String, Object> testInfo = new HashMap<>();
            testInfo.put(STRINGS[37], test.getPrimitiveTimestamp());
            testInfo.put(STRINGS[35], test.getKey());
            testInfo.put(STRINGS[34], test.getSeed());
            testInfo.put(STRINGS[36], test.getLabel());
            infos.put(test.getPrimitiveTimestamp(), Collections.unmodifiableMap(testInfo));
        }

        return Collections.unmodifiableMap(infos);
    }

    /**
     * Same id: nothing happens. Otherwise the old user's enrollments are reported first, then the
     * new id goes to the client and syncManager. The user-specific attribute keys are cleared,
     * which also refreshes. Last, the new snapshot is reconciled against a null old snapshot.
     */
    public synchronized void setUserId(String userId) {
        if (ObjectUtil.equal(this.userId, userId)) {
            // NOOP, userId stayed the same
            return;
        }
        unenrollStale(syncManager.getCurrentState());
        this.userId = userId;
        this.client.setUserId(userId);
        this.syncManager.setUserId(userId);

        List<AttributeKey> toClear = Arrays.asList(
                AttributeKey.USER_ATTRIBUTES,
                AttributeKey.GROUP,
                AttributeKey.LOCALE,
                AttributeKey.BUILD,
                AttributeKey.KEY);
        removeAttributes(toClear);
        reconcileSnapshots(null, syncManager.getCurrentState());
    }

    public synchronized void setUserName(String userName) {
        this.userName = userName;
    }

    public synchronized String getUserName() {
        return userName;
    }

    /**
     * @return the current Apptimize User ID
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return the Application Key
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * Returns the current listeners, with the processed listeners copied into a new list.
     */
    synchronized Apptimize.Callbacks getCallbacks() {
        return new Apptimize.Callbacks(experimentRunListener, testRunListener, enrollmentListener,
                new ArrayList<>(processedListeners));
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener h) {
        this.experimentRunListener = h;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener h) {
        this.testRunListener = h;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener h) {
        this.enrollmentListener = h;
    }

    public synchronized void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.add(listener);
    }

    public synchronized void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.processedListeners.remove(listener);
    }

    /**
     * Returns syncManager's participant ids, not the selectedIds field that enroll and unenroll
     * change.
     */
    final synchronized Set<Long> getSelectedIds() {
        return this.syncManager.getParticipantIds();
    }

    public synchronized AttributeLookup getAttributeLookup() {
        return attributeLookup;
    }

    public synchronized ExperimentSnapshot getCurrentState() {
        return this.syncManager.getCurrentState();
    }

    /**
     * Read-only view of every attribute, for evalContext and other readers.
     */
    public synchronized Map<String, Object> getAllAttributes() {
        return Collections.unmodifiableMap(this.attributes.getAll());
    }

    public synchronized Map<String, Object> getRawAttributes() {
        return this.attributes.getRaw();
    }

    public synchronized Map<String, Object> getAttributes(final AttributeScope scope) {
        return this.attributes.getFor(scope);
    }

    public synchronized Map<String, Object> getAttributesFor(final AttributeKey k) {
        return this.attributes.getByKey(k);
    }

    public synchronized Map<String, Boolean> getStats() {
        return Collections.unmodifiableMap(this.stats.current());
    }

    public synchronized Map<String, Set<String>> getEnrolledVariants() {
        return Collections.unmodifiableMap(this.variants.getVariants());
    }

    public synchronized List<Map<String, Object>> getAttributeRecords() {
        return Collections.unmodifiableList(this.attributeSource.getRecords());
    }

    /**
     * Static helper, so a caller with only an AttributeManager can read one key's map.
     */
    public static Map<String, Object> attributesFor(AttributeManager attributeManager,
                                                    AttributeKey key) {
        return attributeManager.getByKey(key);
    }

    /**
     * Filled once in the static initializer with 72 entries, indexed by constant throughout the
     * class.
     */
    private static final String[] STRINGS;

    // Decodes the string table with a five-byte repeating XOR key.
    static {
        // The array size must exceed the highest index used above, which is 71.
        String[] decoded = new String[72];
        for (int index = 0; index < decoded.length; index++) {
            char[] toCharArray = "".toCharArray();
            int len = toCharArray.length;
            int i3 = 0;
            // a one-character string is always XORed once
            boolean pending = len == 1;
            while (pending || i3 < len) {
                pending = false;
                char c = toCharArray[i3];
                int key;
                // The key depends only on the position modulo 5, so positions 2 and 7 both use the
                // third key value, 119.
                switch (i3 % 5) {
                    case 0:
                        key = 99;
                        break;
                    case 1:
                        key = 108;
                        break;
                    case 2:
                        key = 119;
                        break;
                    case 3:
                        key = 65;
                        break;
                    default:
                        key = 49;
                        break;
                }
                toCharArray[i3] = (char) (c ^ key);
                i3++;
            }
            // Interned, so equal table entries share one String instance.
            decoded[index] = new String(toCharArray).intern();
        }
        STRINGS = decoded;
        TAG = ApptimizeCore.class.getSimpleName();
    }
}
