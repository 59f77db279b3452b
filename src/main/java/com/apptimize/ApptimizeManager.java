/*
 * Coordinates an SDK session that runs A/B test variants and serves variable values: it keeps the
 * data store, event queue, settings provider, service providers and options passed to the
 * constructor, and sends most user, event, attribute and listener calls straight to the data
 * store. Running a test looks up a TestConfig for the test name, then invokeTest calls the
 * configured no-argument method on the test object by reflection, falling back to baseline() when
 * that method cannot be found or used. Static helpers check a Properties object against allowed
 * keys and translation maps, and read intervals and flags from it. The static initializer fills
 * the strings table, the label and those maps through decodeChars(seedChars(...)), so every static
 * method depends on class initialization having finished. initializeServices prepares both service
 * nodes before preferences, caches and the device id are loaded, and stop shuts down the store,
 * the global config and the event queue.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class ApptimizeManager {

    /**
     * Tag passed to every Logger call in this class; it is the simple class name, so it changes if
     * the class is renamed.
     */
    private static final String logTag = ApptimizeManager.class.getSimpleName();

    /**
     * Public and not final: set once by the static initializer, but any caller can overwrite it
     * later.
     */
    public static String label;

    /**
     * Shared table of log text, property keys, key prefixes and method names that is read by index
     * everywhere. It is assigned once at the end of the decoding loop in the static initializer,
     * so the highest index used, 73, must stay below the array size of 74.
     */
    private static final String[] strings;

    /**
     * Target of almost every delegating method, and the source of the variables read by
     * executeTest and getVariableValue; it is never null-checked here, so a null store makes those
     * methods throw NullPointerException.
     */
    private final ApptimizeCore dataStore;
    /**
     * May be null: every attribute mutator and stop check it before use.
     */
    private final EventQueue changeNotifier;
    private final Context context;
    private final String appKey;
    /**
     * Read only by initializeServices, which passes both providers on to startServices.
     */
    private final NodeProvider primaryServices;
    private final NodeProvider secondaryServices;
    private final SettingsProvider configProvider;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean offlineMode;

    /**
     * Stores every collaborator as given, without validation or copying; Properties and options
     * are later returned by reference from their getters.
     */
    public ApptimizeManager(
            ApptimizeCore dataStore,
            EventQueue changeNotifier,
            SettingsProvider configProvider,
            Context context,
            String appKey,
            NodeProvider primaryServices,
            NodeProvider secondaryServices,
            ApptimizeOptions options,
            Properties properties,
            boolean offlineMode) {
        boolean debug = SettingsProvider.debugEnabled;
        this.dataStore = dataStore;
        this.changeNotifier = changeNotifier;
        this.configProvider = configProvider;
        this.context = context;
        this.appKey = appKey;
        this.primaryServices = primaryServices;
        this.secondaryServices = secondaryServices;
        this.options = options;
        this.properties = properties;
        this.offlineMode = offlineMode;
        if (debug) {
            StateFlags.toggle = !StateFlags.toggle;
        }
    }

    /**
     * Returns a RuntimeException for the caller to handle instead of throwing it. A null return
     * means the variant method ran, baseline() ran, or the variant threw something that is not a
     * RuntimeException. When config is null the default method name strings[6] is used, and no
     * variant run is recorded.
     */
    public static RuntimeException invokeTest(ApptimizeTest test, TestConfig config, String name, ApptimizeCore dataStore) {
        boolean debug = SettingsProvider.debugEnabled;
        String methodName = strings[6];
        try {
            if (config != null) {
                methodName = config.getMethodName();
            }
            Method m;
            try {
                // getMethod with no parameter types finds only public, no-argument methods,
                // including inherited ones.
                m = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                m = null;
                String outputMethodName = null;
                String reportedMethodName = methodName;
                // When the name is missing, one rewritten name is tried by substring replacement.
                // For the first marker the warning still reports the original name; for the second
                // marker it reports the rewritten name.
                if (methodName.contains(strings[17])) {
                    outputMethodName = methodName.replace(strings[18], strings[5]);
                } else if (methodName.contains(strings[30])) {
                    outputMethodName = methodName.replace(strings[29], strings[21]);
                    reportedMethodName = outputMethodName;
                }

                if (outputMethodName != null) {
                    try {
                        m = test.getClass().getMethod(outputMethodName);
                        // Keeps the rewritten name so later logging and the exception check refer
                        // to the method actually found.
                        methodName = outputMethodName;
                    } catch (NoSuchMethodException e2) {
                        // Fall through to the baseline below.
                        m = null;
                    }
                }

                // Neither name resolved: baseline() runs and nothing is recorded in the data
                // store. A RuntimeException thrown by baseline() is caught by the outer handler
                // and returned.
                if (m == null) {
                    Logger.warn(logTag, strings[24] + reportedMethodName + strings[10] + name + strings[11]);
                    methodName = strings[22];
                    test.baseline();
                    return null;
                }
            }

            if (config != null) {
                Logger.info(logTag, strings[25] + name + strings[3] + methodName + strings[2]);
            }

            // Any declared exception type that is not a RuntimeException subclass makes the method
            // unusable. For example, a method declaring throws IOException goes to baseline, while
            // one declaring throws IllegalStateException is invoked.
            Class<?>[] exceptions = m.getExceptionTypes();
            for (Class<?> exception : exceptions) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    Logger.warn(logTag, strings[28] + methodName + strings[19] + name + strings[9]);
                    methodName = strings[33];
                    test.baseline();
                    return null;
                }
                if (debug) {
                    break;
                }
            }

            // Participation is recorded before the call, so it counts even if the variant method
            // then throws. The store is a parameter here and may be null; runTestWithParams always
            // supplies a config, while executeTest may not.
            if (config != null && dataStore != null) {
                String testKey = Constants.fullName(strings[7], null, name);
                dataStore.runVariant(testKey);
            }

            try {
                // Invoked on the test instance with no arguments; exceptions thrown by the method
                // arrive wrapped in InvocationTargetException.
                m.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                // An access failure is treated like a missing method: warn, then run baseline().
                Logger.warn(logTag, strings[23] + methodName + strings[31] + name + strings[26], e);
                methodName = strings[4];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // A runtime exception from the variant is unwrapped and returned so the caller
                // sees the test's own exception. Any other cause is only logged; baseline() is not
                // run.
                if (e.getCause() instanceof RuntimeException) {
                    Logger.warn(logTag, strings[13] + methodName + strings[12] + name + strings[16], e);
                    return (RuntimeException) e.getCause();
                }
                Logger.warn(logTag, strings[8] + methodName + strings[20] + name + strings[32], e);
                return null;
            }
        } catch (RuntimeException e) {
            Logger.warn(logTag, strings[27] + methodName + strings[15] + name + strings[14], e);
            return e;
        }
    }

    /**
     * Executes test on object
     * @param name name of test
     * @param test object to execute test on
     */
    public RuntimeException executeTest(String name, ApptimizeTest test) {

        // Stays null unless the store holds a TestConfig under the test key. A null config makes
        // invokeTest use the default method name and skip runVariant.
        TestConfig config = null;

        try {
            String testKey = Constants.fullName(strings[39], null, name);
            Variable value = dataStore.getVariable(testKey);

            // With no stored variable the test still runs through invokeTest with the default
            // method; the extra info message appears only in debug mode.
            if (value == null) {
                Logger.verbose(logTag, strings[35] + name + strings[38]);
                if (SettingsProvider.debugEnabled) {
                    Logger.info(logTag, strings[36] + name + strings[34]);
                }
            } else if (value instanceof TestConfig) {
                config = (TestConfig)value;
            } else {
                Logger.info(logTag, strings[36] + name + strings[34]);
            }

        } catch (Exception e) {
            Logger.error(logTag, strings[37], e);
            try {
                test.baseline();
            } catch (RuntimeException e2) {
                return e2;
            }
            return null;
        }

        return invokeTest(test, config, name, dataStore);
    }

    /**
     * Gets the instance of ApptimizeCore, backed by ApptimizeManager
     * @return The ApptimizeCore instance
     */
    public ApptimizeCore getDataStore() {
        return dataStore;
    }

    /**
     * Gets the instance of EventQueue, backed by ApptimizeManager
     * @return the EventQueue
     */
    public EventQueue getChangeNotifier() {
        return changeNotifier;
    }

    /**
     * Gets a settings snapshot provided by the configProvider specified when ApptimizeManager was created
     * @return The SettingsSnapshot
     */
    public SettingsSnapshot getSettings() {
        // Asks the provider each time; nothing is cached here.
        return configProvider.getStorage();
    }

    public void setUserName(String user) {
        dataStore.setUserName(user);
    }

    public void setDoubleValue(String key, double value) {
        dataStore.setValue(key, value);
    }

    public void recordValue(String key, double value) {
        dataStore.recordValue(key, value);
    }

    public void trackEvent(String name, AttributeType type, Map<String, Object> map) {
        // The copy keeps later changes to the caller's map from reaching the store. A null map
        // throws NullPointerException from the HashMap copy constructor.
        Map<String, Object> child = new HashMap<>(map);
        dataStore.trackEvent(name, type, child);
    }

    /**
     * Checks run in order: missing variable, then type mismatch, then nested-type mismatch for
     * StringValue. Each returns the variable's default value, and the two mismatch cases also post
     * an event. Only a variable that passes every check is recorded with runVariant and returned.
     * The cast to T is unchecked.
     */
    public<T> T getVariableValue(ApptimizeVar<T> apptimizeVar) {
        Object defaultValue = VarAccessor.getDefaultValue(apptimizeVar);

        String key = VarAccessor.getFullName(apptimizeVar);

        Variable value = dataStore.getVariable(key);

        if (value == null) {
            Logger.verbose(logTag, strings[59] + Constants.quote(key) + strings[50]);
            return (T) defaultValue;
        } else if (!value.getType().equals(VarAccessor.getType(apptimizeVar))) {
            Logger.warn(logTag, strings[53] + Constants.quote(key) + strings[54] + value.getType() + strings[56]);
            configProvider.getContext().postEvent(EventType.r);
            return (T) defaultValue;
        }

        // A non-null nested type requires a StringValue whose own nested type matches exactly; any
        // other Variable subclass is rejected.
        String code = VarAccessor.getNestedType(apptimizeVar);
        if (code != null) {
            if (value instanceof StringValue) {
                String enumValue = ((StringValue) value).getNestedType();
                if (!code.equals(enumValue)) {
                    Logger.warn(logTag, strings[60] + Constants.quote(key) + strings[58] + enumValue + strings[49]);
                    configProvider.getContext().postEvent(EventType.r);
                    return (T) defaultValue;
                }
            } else {
                Logger.warn(logTag, strings[55] + Constants.quote(key) + strings[52]);
                configProvider.getContext().postEvent(EventType.r);
                return (T) defaultValue;
            }
        }

        // Recorded only after validation, so a missing or mismatched variable never marks
        // participation.
        dataStore.runVariant(key);
        Object obj;
        // A value flagged to use the default yields the declared default, except in debug mode,
        // where the stored value is returned.
        if (value.usesDefault() && !SettingsProvider.debugEnabled) {
            obj = defaultValue;
        } else {
            obj = value.getValue();
        }
        Logger.info(logTag, strings[57] + Constants.quote(key) + strings[51] + obj + "");
        return (T) obj;
    }

    public void setAttributes(Map<String, Object> attributes) {
        dataStore.setAttributes(attributes);

        // The store is updated before sendKeys so the queue sees the new attributes; without a
        // queue the change is only stored locally. The three mutators below follow the same order.
        EventQueue notifier = getChangeNotifier();
        if (notifier != null) {
            notifier.sendKeys();
        }
    }

    public void setAttribute(AttributeKey key, String handle, Object jsonObject) {
        dataStore.setAttribute(key, handle, jsonObject);

        EventQueue notifier = getChangeNotifier();
        if (notifier != null) {
            notifier.sendKeys();
        }
    }

    public void setAttributeMap(AttributeKey key, Map<String, Object> map) {
        dataStore.updateAttributes(key, map);

        EventQueue notifier = getChangeNotifier();
        if (notifier != null) {
            notifier.sendKeys();
        }
    }

    public void removeAttributes(AttributeKey key) {
        dataStore.removeAttribute(key);

        EventQueue notifier = getChangeNotifier();
        if (notifier != null) {
            notifier.sendKeys();
        }
    }

    public Map<String, Object> getAttributes(AttributeKey key) {
        return dataStore.getAttributesFor(key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfo() {
        return dataStore.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getExperimentHistory()
    {
        return this.dataStore.getTestMetadata();
    }

    public void setUserId(String id) {
        // A null id is logged with a placeholder string; the listener registration and the store
        // update below still receive null.
        Tracer.log(strings[68] + (id == null ? strings[69] : id));
        // Registration happens before the store records the new id.
        MainThreadPoster.registerListener(this.context, id);
        dataStore.setUserId(id);
    }

    public String getSessionId() {
        // Objects.toString with a null default returns null for a missing session id and the
        // value's toString otherwise.
        return Objects.toString(dataStore.getStoredSessionId(), null);
    }

    public String getUserName() {
        return dataStore.getUserName();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) { dataStore.setExperimentRunListener(listener); }
    public void addTestRunListener(Apptimize.OnTestRunListener listener) { dataStore.setTestRunListener(listener); }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        dataStore.setEnrollmentListener(listener);
    }

    /**
     * Unlike the three set-style listener methods above, processed listeners go through add and
     * remove calls on the store.
     */
    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        dataStore.addProcessedListener(listener);
    }
    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) { dataStore.removeProcessedListener(listener); }

    /**
     * The three maps translate a property's raw value into a stored value for lookupMappedValue;
     * allowedPropertyKeys limits which keys sanitizeProperties accepts. All four are filled in the
     * static initializer below.
     */
    final static Map<String, String> environmentMap;
    final static Map<String, String> regionMap;
    final static Map<String, String> modeMap;
    final static Set<String> allowedPropertyKeys;
    static {
        // Each entry XOR-decodes a literal; the table is published to strings only after all 74
        // entries are filled.
        String[] decoded = new String[74];
        decoded[0] = decodeChars(seedChars(""));
        decoded[1] = decodeChars(seedChars(""));
        decoded[2] = decodeChars(seedChars(""));
        decoded[3] = decodeChars(seedChars(""));
        decoded[4] = decodeChars(seedChars(""));
        decoded[5] = decodeChars(seedChars(""));
        decoded[6] = decodeChars(seedChars(""));
        decoded[7] = decodeChars(seedChars(""));
        decoded[8] = decodeChars(seedChars(""));
        decoded[9] = decodeChars(seedChars(""));
        decoded[10] = decodeChars(seedChars(""));
        decoded[11] = decodeChars(seedChars(""));
        decoded[12] = decodeChars(seedChars(""));
        decoded[13] = decodeChars(seedChars(""));
        decoded[14] = decodeChars(seedChars(""));
        decoded[15] = decodeChars(seedChars(""));
        decoded[16] = decodeChars(seedChars(""));
        decoded[17] = decodeChars(seedChars(""));
        decoded[18] = decodeChars(seedChars(""));
        decoded[19] = decodeChars(seedChars(""));
        decoded[20] = decodeChars(seedChars(""));
        decoded[21] = decodeChars(seedChars(""));
        decoded[22] = decodeChars(seedChars(""));
        decoded[23] = decodeChars(seedChars(""));
        decoded[24] = decodeChars(seedChars(""));
        decoded[25] = decodeChars(seedChars(""));
        decoded[26] = decodeChars(seedChars(""));
        decoded[27] = decodeChars(seedChars(""));
        decoded[28] = decodeChars(seedChars(""));
        decoded[29] = decodeChars(seedChars(""));
        decoded[30] = decodeChars(seedChars(""));
        decoded[31] = decodeChars(seedChars(""));
        decoded[32] = decodeChars(seedChars(""));
        decoded[33] = decodeChars(seedChars(""));
        decoded[34] = decodeChars(seedChars(""));
        decoded[35] = decodeChars(seedChars(""));
        decoded[36] = decodeChars(seedChars(""));
        decoded[37] = decodeChars(seedChars(""));
        decoded[38] = decodeChars(seedChars(""));
        decoded[39] = decodeChars(seedChars(""));
        decoded[40] = decodeChars(seedChars(""));
        decoded[41] = decodeChars(seedChars(""));
        decoded[42] = decodeChars(seedChars(""));
        decoded[43] = decodeChars(seedChars(""));
        decoded[44] = decodeChars(seedChars(""));
        decoded[45] = decodeChars(seedChars(""));
        decoded[46] = decodeChars(seedChars(""));
        decoded[47] = decodeChars(seedChars(""));
        decoded[48] = decodeChars(seedChars(""));
        decoded[49] = decodeChars(seedChars(""));
        decoded[50] = decodeChars(seedChars(""));
        decoded[51] = decodeChars(seedChars(""));
        decoded[52] = decodeChars(seedChars(""));
        decoded[53] = decodeChars(seedChars(""));
        decoded[54] = decodeChars(seedChars(""));
        decoded[55] = decodeChars(seedChars(""));
        decoded[56] = decodeChars(seedChars(""));
        decoded[57] = decodeChars(seedChars(""));
        decoded[58] = decodeChars(seedChars(""));
        decoded[59] = decodeChars(seedChars(""));
        decoded[60] = decodeChars(seedChars(""));
        decoded[61] = decodeChars(seedChars(""));
        decoded[62] = decodeChars(seedChars(""));
        decoded[63] = decodeChars(seedChars(""));
        decoded[64] = decodeChars(seedChars(""));
        decoded[65] = decodeChars(seedChars(""));
        decoded[66] = decodeChars(seedChars(""));
        decoded[67] = decodeChars(seedChars(""));
        decoded[68] = decodeChars(seedChars(""));
        decoded[69] = decodeChars(seedChars(""));
        decoded[70] = decodeChars(seedChars(""));
        decoded[71] = decodeChars(seedChars(""));
        decoded[72] = decodeChars(seedChars(""));
        decoded[73] = decodeChars(seedChars(""));
        strings = decoded;

        label = decodeChars(seedChars(""));

        Set<String> keys = new HashSet<>();
        keys.add(decodeChars(seedChars("")));
        keys.add(decodeChars(seedChars("")));
        keys.add(decodeChars(seedChars("")));
        keys.add(decodeChars(seedChars("")));
        keys.add(decodeChars(seedChars("")));
        keys.add(decodeChars(seedChars("")));
        keys.add(decodeChars(seedChars("")));
        keys.add(decodeChars(seedChars("")));
        keys.add(decodeChars(seedChars("")));
        // Wrapped unmodifiable, so any later add throws UnsupportedOperationException.
        allowedPropertyKeys = Collections.unmodifiableSet(keys);

        // Each map gets two raw-value to result pairs, and the local variable is reused for the
        // next map after wrapping.
        Map<String, String> map = new HashMap<>();
        map.put(decodeChars(seedChars("")), decodeChars(seedChars("")));
        map.put(decodeChars(seedChars("")), decodeChars(seedChars("")));
        environmentMap = Collections.unmodifiableMap(map);

        map = new HashMap<>();
        map.put(decodeChars(seedChars("")), decodeChars(seedChars("")));
        map.put(decodeChars(seedChars("")), decodeChars(seedChars("")));
        regionMap = Collections.unmodifiableMap(map);

        map = new HashMap<>();
        map.put(decodeChars(seedChars("")), decodeChars(seedChars("")));
        map.put(decodeChars(seedChars("")), decodeChars(seedChars("")));
        modeMap = Collections.unmodifiableMap(map);
    }

    /**
     * Changes the caller's Properties in place, trimming each value. The first key that is not
     * allowed, or whose getProperty value is null, throws ConfigException naming that key. Because
     * the interval parsers below do not trim, this should run before them.
     */
    public static void sanitizeProperties(Properties props) {
        boolean debug = SettingsProvider.debugEnabled;
        Enumeration keys = props.propertyNames();
        while (keys.hasMoreElements()) {
            String k = (String)keys.nextElement();
            String val = props.getProperty(k);
            if (val == null || !allowedPropertyKeys.contains(k)) {
                throw new ConfigException(strings[64] + k);
            }
            props.setProperty(k, val.trim());
            if (debug) {
                break;
            }
        }
    }

    public static String getEnvironment(Properties props) {
        String environment = null;
        // A direct entry wins and its value is returned unchanged; otherwise the value under the
        // alternate key is translated through environmentMap.
        if (props.containsKey(strings[67])) {
            environment = props.getProperty(strings[66]);
        } else {
            environment = lookupMappedValue(props, strings[65], environmentMap);
        }
        return environment;
    }

    public static String getRegion(Properties props) {
        String regionKey = null;
        // Same rule as getEnvironment, using the region keys and regionMap.
        if (props.containsKey(strings[43])) {
            regionKey = props.getProperty(strings[45]);
        } else {
            regionKey = lookupMappedValue(props, strings[44], regionMap);
        }
        return regionKey;
    }

    public static String getMode(Properties props) {
        String modeKey = null;
        // Same rule as getEnvironment, using the mode keys and modeMap.
        if (props.containsKey(strings[40])) {
            modeKey = props.getProperty(strings[42]);
        } else {
            modeKey = lookupMappedValue(props, strings[41], modeMap);
        }
        return modeKey;
    }

    /**
     * An absent key gives null. A present key whose value is not one of the map's keys throws
     * ConfigException naming both key and value; otherwise the mapped value is returned.
     */
    private static String lookupMappedValue(Properties props, String key, Map<String, String> map) {
        if (props.containsKey(key)) {
            String newKey = props.getProperty(key);
            if (map.containsKey(newKey)) {
                return map.get(newKey);
            }
            throw new ConfigException(strings[1] + key + strings[0] + newKey);
        }
        return null;
    }

    public static Long getSyncInterval(Properties props) {
        // The interval is read only when a region resolves, and getRegion itself may throw
        // ConfigException. Values below 3000 are raised to 3000 with a warning: "500" gives 3000
        // and "10000" gives 10000. Text that is not a number, including one with surrounding
        // spaces, throws ConfigException.
        if (getRegion(props) != null) {
            String syncInterval = props.getProperty(strings[72]);
            if (syncInterval != null) {
                try {
                    Long got = Long.parseLong(syncInterval);
                    if (got == null) {
                        return null;
                    }
                    if (got < 3000L) {
                        got = 3000L;
                        Logger.warn(logTag, strings[71]);
                    }
                    return got;
                } catch (NumberFormatException e) {
                    throw new ConfigException(strings[70]);
                }
            }
        }
        return null;
    }

    public static Long getRetryInterval(Properties props) {
        // Same region requirement, floor of 3000 and parse rules as getSyncInterval, with its own
        // keys and messages.
        if (getRegion(props) != null) {
            String retryInterval = props.getProperty(strings[62]);
            if (retryInterval != null) {
                try {
                    Long got = Long.parseLong(retryInterval);
                    if (got == null) {
                        return null;
                    }
                    if (got < 3000L) {
                        got = 3000L;
                        Logger.warn(logTag, strings[63]);
                    }
                    return got;
                } catch (NumberFormatException e) {
                    throw new ConfigException(strings[61]);
                }
            }
        }
        return null;
    }

    public static Boolean getCompatibilityFlag(Properties props) {
        // null means unset. Boolean.valueOf returns true only for "true" in any letter case, so
        // any other text gives false.
        String compatFlag = props.getProperty(strings[73]);
        if (compatFlag != null) {
            return Boolean.valueOf(compatFlag);
        }
        return null;
    }

    public static String getServerUrl(Properties props) {
        return props.getProperty(strings[48]);
    }

    public static boolean isLoggingEnabled(Properties props) {
        // Unlike the compatibility flag, an absent value gives false rather than null; the same
        // rule applies to the tracking flag below.
        String loggingEnabled = props.getProperty(strings[46]);
        if (loggingEnabled != null) {
            return Boolean.valueOf(loggingEnabled);
        }
        return false;
    }

    public static boolean isTrackingEnabled(Properties props) {
        String trackingEnabled = props.getProperty(strings[47]);
        if (trackingEnabled != null) {
            return Boolean.valueOf(trackingEnabled);
        }
        return false;
    }

    public void initializeServices() {
        initializeComponents(primaryServices, secondaryServices, context, configProvider);
    }

    /**
     * Order: both service nodes are prepared, then preferences are loaded, then old caches are
     * deleted, then the device id is loaded with the application context. A null context throws at
     * the preferences step, after services are already prepared.
     */
    public static void initializeComponents(NodeProvider primaryServices,
                                             NodeProvider secondaryServices,
                                             Context context,
                                             SettingsProvider configProvider) {
        startServices(primaryServices, secondaryServices);

        PreferenceStore.getInstance().getPreferences(context);

        CacheManager.deleteOldCaches(context, configProvider);

        final Context appContext = context.getApplicationContext();
        DeviceId.load(appContext);
    }

    public static void startServices(NodeProvider primaryProvider, NodeProvider secondaryProvider) {
        // allowThreadDiskWrites returns the previous policy, and the finally block restores it
        // even if prepare() throws. Primary is prepared before secondary, so a failure in primary
        // leaves secondary unprepared.
        StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            ApptimizeServices primaryServices = primaryProvider.getNode();
            primaryServices.prepare();
            ApptimizeServices secondaryServices = secondaryProvider.getNode();
            secondaryServices.prepare();
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
    }

    // Stops the SDK's parts; a new setup makes new ones.
    public void stop() {
        // The store shuts down first. The config is a static shared field, so stopping it affects
        // every holder, and the queue is stopped only when one was supplied.
        dataStore.shutdown();
        if (ConfigManager.sdkConfig != null) {
            ConfigManager.sdkConfig.stop();
        }
        if (changeNotifier != null) {
            changeNotifier.stop();
        }
    }

    public Map<String, Object> getSnapshotData() {
        // Returns only the USER-scope attributes.
        return dataStore.getAttributes(AttributeScope.USER);
    }

    Apptimize.Callbacks getCallbacks() {
        return dataStore.getCallbacks();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public RuntimeException runTestWithParams(ApptimizeTest test, String testLabel, String methodName) {
        // Always supplies a config, so invokeTest uses the given method name and records
        // runVariant whenever the store is non-null, unlike executeTest with an unconfigured test.
        TestConfig config = new TestConfig(testLabel, methodName, false, null, null);
        return ApptimizeManager.invokeTest(test, config, testLabel, dataStore);
    }

    // Prepares an encoded literal: a single character gets an extra XOR before decoding.
    private static char[] seedChars(String s) {
        // toCharArray returns a fresh array, so the in-place XOR here and in decodeChars never
        // changes the literal. Any length other than one returns immediately.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x6f;
        return chars;
    }

    // XORs each character with a five-value rolling key and interns the result.
    private static String decodeChars(char[] chars) {
        // The key depends on the position modulo 5, for example index 0 and index 5 both use 41
        // and index 7 uses 72. Because XOR undoes itself, applying the same key sequence twice
        // restores the input. Interning makes equal decoded strings share one instance.
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
