package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Holds the experiment state and its version. The state is kept in storage where writes are possible,
 * and handed on otherwise.
 */
public class ConfigStore implements Lifecycle {
    static final String logTag = ConfigStore.class.getSimpleName();
    private SettingsProvider context;
    private volatile boolean stopped = false; //Set to true when this dies, to prevent lingering tasks from executing.
    private final ConfigDispatcher dispatcher;
    private SyncScheduler uploader;
    private EventReporter reporter;

    ServerConfig state = new ServerConfig(); //experiments and version.
    long lastVersion = -1;

    private static final String[] strings;

    static {
        // Each entry is masked by XOR with a repeating five-value key.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        int[] key = {33, 29, 114, 75, 23};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ key[k % 5]);
            }
            strings[n] = new String(chars).intern();
        }
    }

    public ConfigStore(final NodeProvider nodeProvider, final SettingsProvider context) {
        this.context = context;

        this.dispatcher = new ConfigDispatcher(this, nodeProvider, context);

        dispatcher.register(ConfigDispatcher.STORAGE_STAGE, new ConfigLoadHandler(this, context));
        dispatcher.register(ConfigDispatcher.DEFAULT_STAGE, new ConfigFetchHandler(this));
        dispatcher.register(ConfigDispatcher.STORAGE_STAGE, new ConfigSaveHandler(this, context));

        try {
            reporter = new EventReporterBuilder(this)
                    .withMethod(strings[12], ConfigStore.class.getDeclaredMethod("", long.class))
                    .withMethod(strings[11], ConfigStore.class.getDeclaredMethod("", String.class, double.class))
                    .withMethod(strings[10], ConfigStore.class.getDeclaredMethod("", String.class, double.class))
                    .build(context.getStorage());
            uploader = new SyncSchedulerBuilder(this)
                .withMethod(strings[13], ConfigStore.class.getDeclaredMethod("", Map.class))
                .build(context.getStorage());
        } catch (NoSuchMethodException e) {
            Logger.error(logTag, strings[14], e);
            reporter = new EventReporterBuilder(this).build(context.getStorage());
            uploader = new SyncSchedulerBuilder(this).build(context.getStorage());
        }

        start();
    }

    @Override
    public long getTimestamp() {
        try {
            return Checksums.compute(JsonHelper.toMap(state.toJson()));
        } catch (JSONException e) {
            Logger.warn(logTag, strings[6], e);
            context.getContext().report(EventType.JSON_ERROR, e);
            return 0;
        }
    }

    @Override
    public void start() {
        dispatcher.dispatch();
    }

    @Override
    public void stop() {
        context.getStorage().checkAccess();
        dispatcher.schedule();
    }

    @Override
    public void flush() {
        context.getStorage().checkAccess();
        reporter.publish(getTimestamp());
    }

    //Stops this component from doing anything further.
    public synchronized void shutdown() {
        stopped = true;
        dispatcher.shutdown();
    }

    /**
     * Returns the state of this configuration store.
     * @return The previously stored, current state of the config store.
     */
    protected synchronized ServerConfig getState() {
        return state;
    }

    /**
     * Returns the version of the last ServerConfig we have persisted or downloaded.
     *
     * @return The last seen version, or -1 if none.
     */
    protected synchronized long getLastVersion() {
        return lastVersion;
    }

    /**
     * Drops the stored experiments that the given config also lists, and updates the version.
     * @param response Incoming experiments and version.
     */
    protected synchronized void mergeState(ServerConfig response) {
        if (stopped)
            return;

        //Ignore if we have already seen or surpassed this version.
        context.getStorage().checkAccess();
        if (response.getVersion() < 0)
            throw new IllegalStateException(strings[2]);
        if (response.getVersion() < lastVersion) {
            Logger.info(logTag, strings[1]);
            return;
        } else if (response.getVersion() == lastVersion) {
            Logger.debug(logTag, strings[0]);
            return;
        }

        lastVersion = response.getVersion();

        Set<Object> uids = new HashSet<Object>();
        for(ExperimentState experiment: response.getExperimentList())
            uids.add(experiment.definition.getId());

        boolean changed = false;
        List<ExperimentState> merged = new ArrayList<ExperimentState>();
        for(ExperimentState experiment: state.getExperimentList()) {
            if(!uids.contains(experiment.definition.getId())) {
                merged.add(experiment);
            } else {
                changed = true;
            }
        }
        if(changed) {
            if (state.getVersion() != response.getVersion()) {
                //Versions differ: take the merged list under the next version.
                state = new ServerConfig(state.getExperimentMap(), merged, state.getVersion() + 1);
            } else if (!merged.equals(state.getExperimentList())) {
                //Same version but a different list: bump the version unless nothing is left.
                long version = state.getVersion();
                if (!merged.isEmpty()) {
                    version++;
                }
                state = new ServerConfig(state.getExperimentMap(), merged, version);
            }
        }

        reporter.restart(getTimestamp());
    }

    protected synchronized void removeExperiment(long variantId) {
        Checks.traceWith(strings[16], variantId);
        if (stopped)
            return;

        ExperimentState variant = state.getExperimentMap().get(variantId);
        Checks.expectNotNull(strings[15], variant);
        if (variant == null)
            return;
        variant.remove();
        bumpVersion();
        reporter.record(strings[17], getTimestamp(), new Object[]{variantId});
    }

    protected synchronized void addValue(String valueName, double value) {
        if (stopped)
            return;

        for(ExperimentState experiment: state.getExperimentMap().values()) {
            Logger.verbose(logTag, strings[3]+experiment.definition.getName()+strings[4]);
            experiment.values.addValue(valueName, value);
        }
        bumpVersion();

        this.reporter.record(strings[5], getTimestamp(), new Object[]{valueName, value});
    }

    protected synchronized void setValue(String valueName, double value) {
        if (stopped)
            return;

        for(ExperimentState experiment: state.getExperimentMap().values()) {
            Logger.verbose(logTag, strings[9]+experiment.definition.getName()+strings[7]);
            experiment.values.setValue(valueName, value);
        }
        bumpVersion();

        this.reporter.record(strings[8], getTimestamp(), new Object[]{valueName, value});
    }

    private synchronized void bumpVersion() {
        state = new ServerConfig(state.getExperimentMap(), state.getExperimentList(), state.getVersion() + 1);
    }

    /**
     * Partially or completely update the experiment data that this service knows about.
     * @param experiments The new experiments, indexed by their id. Pass in null to keep current experiments.
     * @param experimentsToRemove The new experiment list. Pass in null to keep the current list.
     */
    protected synchronized void updateState(Map<Long, ExperimentState> experiments, List<ExperimentState> experimentsToRemove) {
        if (experiments == null) { //Preserve current if null is passed in.
            experiments = state.getExperimentMap();
        }
        if (experimentsToRemove == null) { //Preserve current if null is passed in.
            experimentsToRemove = state.getExperimentList();
        }

        if (context.getStorage().isWritable()) {
            long newVersion = state.getVersion() + 1;
            state = new ServerConfig(experiments, experimentsToRemove, newVersion);
            if (context.getStorage().isWritable())
                dispatcher.schedule();
        } else {
            //Writes disabled. Hand the state on instead.
            try {
                ServerConfig serverConfig = new ServerConfig(experiments, experimentsToRemove, -1);
                sendState(JsonHelper.toMap(serverConfig.toJson()));
            } catch (JSONException e) {
                Logger.debug(logTag, strings[20]);
                context.getContext().report(EventType.JSON_ERROR, e);
            }
        }
    }

    private synchronized void sendState(Map<Object, Object> state) {
        if (context.getStorage().isWritable()) {
            try {
                ServerConfig config = ServerConfig.fromJson(JsonHelper.toJson(state), context);
                updateState(config.getExperimentMap(), config.getExperimentList());
                return;
            } catch (JSONException e) {
                Logger.debug(logTag, strings[19]);
                context.getContext().report(EventType.JSON_ERROR, e);
            }
        } else {
            uploader.post(strings[18], state);
        }
    }
}
