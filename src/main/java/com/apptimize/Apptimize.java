/*
 * Holds the SDK's process-wide state in static fields and is its public entry point. setup records
 * the context, key and properties under the class lock and calls start. start builds the settings,
 * network and loader, then calls initialize, which wires up the core, event queue, dispatcher and
 * activity following and publishes the manager in instance. Most public calls copy instance into a
 * local and do nothing, or return a default, while it is null, so calls made before setup
 * completes or after disable are dropped. User attributes are the exception: they are buffered for
 * the next initialize. Several calls hand their work to small task objects that run on the calling
 * thread.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.os.Message;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's face to the app: set it up once with the app key, then run tests, read variables, track events
 * and listen to the experiments.
 */
public final class Apptimize {

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        CUSTOMER_USER_ID_CHANGED,
        OTHER
    }

    // The app's listeners, handed from one setup to the next.
    static final class Callbacks {
        final OnExperimentRunListener experimentRunListener;
        final OnTestRunListener testRunListener;
        final OnTestEnrollmentChangedListener enrollmentListener;
        /**
         * start always passes a new empty list here.
         */
        final List<OnExperimentsProcessedListener> processedListeners;

        Callbacks(OnExperimentRunListener experimentRunListener, OnTestRunListener testRunListener,
                  OnTestEnrollmentChangedListener enrollmentListener,
                  List<OnExperimentsProcessedListener> processedListeners) {
            this.experimentRunListener = experimentRunListener;
            this.testRunListener = testRunListener;
            this.enrollmentListener = enrollmentListener;
            this.processedListeners = processedListeners;
        }
    }

    static boolean D;
    static boolean flag;
    static boolean fallThrough;

    static final String logTag = Apptimize.class.getSimpleName();
    static final String SDK_VERSION = "1.0";
    private static final String SNAPSHOT_KEY = "apptimize.snapshot";
    private static final String VERSION_KEY = "apptimize.sdkVersion";

    /**
     * Null until initialize builds the manager, and null again after disable. Readers copy it into
     * a local before the null check, so one call works with a single value even if another thread
     * changes the field meanwhile.
     */
    static volatile ApptimizeManager instance;
    /**
     * Created only when null, so it survives a later start and keeps its offline setting.
     */
    static volatile NetworkConnectivity network;
    /**
     * Like network, built once and reused by every later initialize.
     */
    static volatile CacheManager callGuard;
    /**
     * Built once, under the class lock, by the first start that gets past its checks.
     */
    static volatile SettingsProvider sdkInfo;
    static volatile ResourceLoader resourceLoader;
    static volatile ActivityTracker activityTracker;
    static volatile ActivityDispatcher activityDispatcher;
    // This process's end of the cross-process sync, while the settings turn it on.
    static volatile MessageHost syncClient;
    static volatile ApptimizeOptions options = new ApptimizeOptions();
    /**
     * Null means no offline choice has been made. A value is given to NetworkConnectivity when it
     * is created and applied again at the end of initialize.
     */
    static Boolean pendingOffline;
    /**
     * Attributes set while instance is null, guarded by the class lock. initialize merges them
     * over the stored snapshot, so on a shared key these values win. They are not cleared after
     * the merge.
     */
    static Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Copy-on-write, so initialize can iterate the listeners while another thread adds one.
     */
    static final Collection<OnTestRunListener> testRunListeners = new CopyOnWriteArrayList<OnTestRunListener>();

    /**
     * These three hold what the last setup call gave. start reads all three under the class lock,
     * so it never mixes the arguments of two setups.
     */
    private static Context setupContext;
    private static String setupAppKey;
    private static Properties setupProperties;
    /**
     * Once true, start returns at once; in this class only disable sets it.
     */
    static boolean disabled;

    private Apptimize() {
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new Properties());
    }

    // Sets the SDK up for the app and starts it.
    public static void setup(Context context, String appKey, Properties properties) {
        // Properties are sanitized before anything reads them, and MainThreadPoster is set up
        // before start asks it for the cache and files directories.
        ApptimizeManager.sanitizeProperties(properties);
        MainThreadPoster.init(context);
        synchronized (Apptimize.class) {
            // Keeps the application context rather than the caller's, so an activity passed in is
            // not held here.
            setupContext = context.getApplicationContext();
            setupAppKey = appKey;
            setupProperties = properties;
        }
        // start does nothing while an instance exists, so a second setup only replaces the stored
        // arguments.
        start();
    }

    // Starts the SDK the app set up, once.
    static void start() {
        Context context;
        String appKey;
        Properties properties;
        synchronized (Apptimize.class) {
            // Returns with nothing done if the SDK is already running, is disabled, or has had no
            // setup call yet.
            if (instance != null || disabled || setupContext == null) {
                return;
            }
            context = setupContext;
            appKey = setupAppKey;
            properties = setupProperties;
            if (sdkInfo == null) {
                sdkInfo = new SettingsProvider(new AppContext(), new SessionSource(toMap(properties)),
                        new SettingsSnapshot(true, MessageHost.isDeclared(context)));
            }
        }
        try {
            // A ConfigException thrown anywhere in this block is logged and ends the setup at that
            // point.
            SdkSettings settings = buildSettings(properties);
            DiskResourceLoader diskResourceLoader =
                    new DiskResourceLoader(MainThreadPoster.getCacheDir(), MainThreadPoster.getFilesDir());
            if (network == null) {
                network = new NetworkConnectivity(context, pendingOffline, sdkInfo);
            }
            ResourceLoader loader = new ResourceLoader(settings, new SecureRandom(), diskResourceLoader,
                    appKey, sdkInfo, network);
            // Uses a new Callbacks that holds no app listeners. Listeners the app registers later
            // reach the manager through instance.
            initialize(context, appKey, SDK_VERSION, loader, new DeviceSnapshot(loadSnapshot(context)),
                    new Callbacks(null, null, null, new ArrayList<OnExperimentsProcessedListener>()), properties,
                    new SdkConfig(sdkInfo, ApptimizeManager.getMode(properties)));
        } catch (ConfigException e) {
            Logger.error(logTag, "Can't set the SDK up", e);
        }
    }

    // Creates the SDK's parts for one app key and sets them going.
    static void initialize(Context context, String appKey, String sdkVersion, ResourceLoader resourceLoader,
                           DeviceSnapshot deviceSnapshot, Callbacks callbacks, Properties properties,
                           SdkConfig sdkConfig) {
        // The device id is loaded before RolloutState.setup, which takes it from DeviceId.get().
        DeviceId.load(context);
        RolloutState.setup(context, DeviceId.get(),
                new RolloutConfig(ApptimizeManager.getCompatibilityFlag(properties)));
        HookRegistry.initialize(context, sdkInfo, false, appKey, null);
        File files = new File(MainThreadPoster.getFilesDir(), "apptimize");
        // These are providers, not files. Each call makes a new ApptimizeServices on the same JSON
        // file under files/apptimize.
        NodeProvider session = () -> new ApptimizeServices(new File(files, "session.json"));
        NodeProvider localSession = () -> new ApptimizeServices(new File(files, "local-session.json"));
        NodeProvider results = () -> new ApptimizeServices(new File(files, "results.json"));
        ApptimizeManager.startServices(session, results);
        // Built once and reused, like network.
        if (callGuard == null) {
            callGuard = new CacheManager(context, sdkInfo, sdkInfo.getStorage().isSyncEnabled(), ApptimizeManager.isLoggingEnabled(properties));
        }
        // Starts from a copy of the stored snapshot and lays the buffered attributes over it, so
        // the snapshot map itself is not changed.
        Map<String, Object> userAttributes = new HashMap<String, Object>(deviceSnapshot.getData());
        synchronized (Apptimize.class) {
            userAttributes.putAll(attributes);
        }
        String environment = ApptimizeManager.getEnvironment(properties);
        SessionStore sessionStore = new SessionStore(context, environment);
        EventQueue eventQueue = new EventQueue(appKey, null, environment, Config.dashboardAddress, null, sessionStore,
                resourceLoader, sdkInfo, false);
        EventSender eventSender = new EventSender(new EventTracker(context, eventQueue, sdkInfo));
        AttributeManager attributeManager = new AttributeManager();
        ActivityDispatcher dispatcher = new ActivityDispatcher();
        ImageLoader images = new ImageLoader(context, dispatcher, Threads.WORKER.executor(), network, sdkInfo);
        ApptimizeCore core = new ApptimizeCore(new StateStore(session, sdkInfo, false), new ApptimizeClient(eventSender),
                attributeManager, new ConfigStore(results, sdkInfo), attributeManager, new ExperimentStats(),
                new VariantStore(), new ParticipationCache(), callbacks.experimentRunListener,
                callbacks.testRunListener, callbacks.enrollmentListener, callbacks.processedListeners, sdkConfig,
                MainThreadPoster.getDeviceId(context), appKey, null, userAttributes, new HashMap<String, Object>(),
                session, localSession, images, new EnvHost(ApptimizeManager.getServerUrl(properties), sdkInfo, eventSender), context, sdkInfo,
                sdkConfig, ApptimizeManager.isTrackingEnabled(properties), false);
        Apptimize.resourceLoader = resourceLoader;
        resourceLoader.attach(core);
        // Hands each saved test-run listener to the core before the manager is published.
        for (OnTestRunListener listener : testRunListeners) {
            core.setTestRunListener(listener);
        }
        sessionStore.attach(core);
        // Publishing the instance here makes public calls start reaching the manager, even before
        // activity following and services have started.
        instance = new ApptimizeManager(core, eventQueue, sdkInfo, context, appKey, session, results,
                options, properties, network.isOfflineMode());
        followActivities(context, core, eventQueue, dispatcher, images);
        if (sdkInfo.getStorage().isSyncEnabled()) {
            syncClient = MessageHost.bind(context);
        }
        instance.initializeServices();
        // The config poll uses the interval from the properties, or DEFAULT_POLL_INTERVAL.
        new ConfigManager(sdkInfo, pollInterval(properties)).start();
        // An offline choice made before setup is applied once more, after services have started.
        if (pendingOffline != null) {
            network.setOfflineMode(pendingOffline);
        }
    }

    // Follows the app's activities: which one is in front, and when the app goes to the background.
    private static void followActivities(Context context, ApptimizeCore core, final EventQueue eventQueue,
                                         final ActivityDispatcher dispatcher, final ImageLoader images) {
        // Without a lifecycle tracker for this context, no activities are followed, and
        // activityTracker and activityDispatcher keep their earlier values.
        LifecycleTracker lifecycle = LifecycleTracker.getInstance(context);
        if (lifecycle == null) {
            return;
        }
        ActivityTracker tracker = new ActivityTracker(lifecycle, sdkInfo, callGuard);
        eventQueue.register(tracker);
        core.registerWith(tracker);
        // Screenshots go to the dashboard while it is linked.
        final LoadListener screenshots = Config.dashboardAddress == null ? null : new LoadListener(eventQueue);
        images.setListener(screenshots);
        lifecycle.addListener(new ActivityLifecycleListener() {
            @Override
            public void onActivityResumed(Activity activity) {
                dispatcher.onResume(activity);
                // When attach gives null, the event queue keeps whatever handler it had.
                ScreenRoot screen = ScreenRoot.attach(activity, dispatcher, core, images);
                if (screen != null) {
                    // The dashboard's commands reach the screen in front.
                    eventQueue.setHandler(new UserEventAdapter(screen));
                }
                if (screenshots != null) {
                    // Runs on the main thread at each resume while a screenshot listener exists.
                    new SchedulerTask(screenshots, dispatcher).run();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                dispatcher.onPause(activity);
                ScreenRoot.pause(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ScreenRoot.detach(activity);
            }
        });
        // These two are published only after the lifecycle listener has been added.
        activityTracker = tracker;
        activityDispatcher = dispatcher;
    }

    static SdkSettings buildSettings(Properties properties) {
        return new SdkSettings(ApptimizeManager.getServerUrl(properties));
    }

    // The sync's interval from the properties, or the default when they set none the SDK can read.
    private static int pollInterval(Properties properties) {
        // A null interval and an unreadable setting both fall back to the default. A value beyond
        // int range is cut down by intValue, so 4294967301 becomes 5.
        try {
            Long interval = ApptimizeManager.getSyncInterval(properties);
            return interval == null ? ConfigManager.DEFAULT_POLL_INTERVAL : interval.intValue();
        } catch (ConfigException e) {
            return ConfigManager.DEFAULT_POLL_INTERVAL;
        }
    }

    // Keeps what a new setup carries over: the SDK version and the user's attributes.
    static void storeConfig(Context context, String sdkVersion, Map<String, Object> data) {
        // Overwrites both keys. loadSnapshot reads the snapshot key back on the next start.
        PreferenceStore.getInstance().putString(context, VERSION_KEY, sdkVersion);
        PreferenceStore.getInstance().putString(context, SNAPSHOT_KEY, new JSONObject(data).toString());
    }

    /**
     * A missing or unreadable snapshot gives an empty map, so start always has data to pass on.
     */
    private static Map<String, Object> loadSnapshot(Context context) {
        String stored = PreferenceStore.getInstance().getString(context, SNAPSHOT_KEY, null);
        if (stored != null) {
            try {
                return JsonHelper.toMap(new JSONObject(stored));
            } catch (JSONException e) {
                Logger.warn(logTag, "Dropping an unreadable snapshot", e);
            }
        }
        return new HashMap<String, Object>();
    }

    private static Map<String, Object> toMap(Properties properties) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Only string-valued properties are copied. stringPropertyNames also includes names that
        // come from the defaults.
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    // Sends nothing to the SDK's servers while offline.
    public static void setOffline(boolean offline) {
        // The task runs on the calling thread before this method returns.
        new SetOfflineTask(offline).run();
    }

    public static void addOnTestRunListener(OnTestRunListener listener) {
        new DispatchTestRunListenerTask(listener).run();
    }

    /**
     * Ignored while instance is null.
     */
    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        ApptimizeManager manager = instance;
        if (manager != null) {
            manager.addExperimentRunListener(listener);
        }
    }

    public static void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        ApptimizeManager manager = instance;
        if (manager != null) {
            manager.addEnrollmentListener(listener);
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeManager manager = instance;
        if (manager != null) {
            manager.addExperimentsProcessedListener(listener);
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeManager manager = instance;
        if (manager != null) {
            manager.removeExperimentsProcessedListener(listener);
        }
    }

    public static void setOptions(ApptimizeOptions newOptions) {
        new DispatchOptionsResetTask(newOptions, UpdateReason.APP_REQUEST).run();
    }

    public static ApptimizeOptions getOptions() {
        return options;
    }

    // Changes the properties the SDK reads while it runs, such as whether it tracks.
    public static void setConfigurableProperties(Properties properties) {
        new ConfigurablePropertiesTask(new ConfigHost(properties)).run();
    }

    // True runs the dispatcher's work on the calling thread as owner, false on its own thread.
    public static void setDispatchOnCaller(boolean onCaller) {
        new SetModeTask(onCaller).run();
    }

    // Puts the user in the variant with this id, for testing it.
    public static void forceVariant(long variantId) {
        new ForVariantTask(variantId).run();
    }

    // Resets the SDK; when asked, sets it up again with the same key and properties.
    public static void reinitialize(boolean setupAgain) {
        new ReinitializeRequest(setupAgain).run();
    }

    public static void sendUpdates() {
        new ScheduleDispatchTask().run();
    }

    public static void refreshConfig() {
        new ScheduleRefreshTask().run();
    }

    public static boolean isFeatureFlagOn(String name) {
        // Computes on the calling thread and returns the result directly.
        return new BooleanVariableTask(name, options).compute();
    }

    public static int getInteger(String name, int defaultValue) {
        return new IntegerVariableTask(defaultValue, name, options).compute();
    }

    public static <T> T getValue(ApptimizeVar<T> variable) {
        ApptimizeManager manager = instance;
        // Before setup, returns the variable's default value.
        return manager == null ? VarAccessor.getDefaultValue(variable) : manager.getVariableValue(variable);
    }

    // Runs the variant of the code-block test the user is in, or its baseline; what the variant throws comes back.
    public static void runTest(String testName, ApptimizeTest test) {
        // The task gives back a RuntimeException, or null. A non-null one is rethrown here so it
        // reaches the caller's thread.
        RuntimeException thrown = new TestErrorTask(test, testName, options).compute();
        if (thrown != null) {
            throw thrown;
        }
    }

    public static void track(String eventName) {
        // A plain event is sent with the EVENT type and an empty map.
        track(eventName, AttributeType.EVENT, new HashMap<String, Object>());
    }

    public static void track(String eventName, double value) {
        ApptimizeManager manager = instance;
        if (manager != null) {
            manager.recordValue(eventName, value);
        }
    }

    public static void track(String eventName, AttributeType type, Map<String, Object> attributes) {
        ApptimizeManager manager = instance;
        if (manager != null) {
            manager.trackEvent(eventName, type, attributes);
        }
    }

    /**
     * After setup the attributes go straight to the manager and the buffer is left as it is.
     * Before setup they are merged into the buffer for initialize.
     */
    public static void setUserAttributes(Map<String, Object> userAttributes) {
        ApptimizeManager manager = instance;
        if (manager != null) {
            manager.setAttributes(userAttributes);
            return;
        }
        synchronized (Apptimize.class) {
            attributes.putAll(userAttributes);
        }
    }

    public static void setCustomerUserId(String userId) {
        ApptimizeManager manager = instance;
        if (manager != null) {
            manager.setUserId(userId);
        }
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        ApptimizeManager manager = instance;
        // Before setup, returns a new empty map.
        return manager == null ? new HashMap<String, ApptimizeTestInfo>() : manager.getTestInfo();
    }

    // Stops the SDK for good, as the dashboard asks.
    static void disable() {
        // Setting disabled under the lock means any start that checks it afterwards returns at
        // once.
        synchronized (Apptimize.class) {
            disabled = true;
        }
        // The app's other processes stop too.
        MessageHost client = syncClient;
        if (client != null) {
            client.send(Message.obtain(null, 6));
        }
        ApptimizeManager manager = instance;
        // instance is cleared before stop, so public calls made during or after stop see null and
        // do nothing.
        instance = null;
        if (manager != null) {
            manager.stop();
        }
    }

    static void logMessage(String message) {
        Logger.info(logTag, message);
    }

    static void onLoggingEnabled() {
        Logger.info(logTag, "Logging enabled for this device");
    }
}
