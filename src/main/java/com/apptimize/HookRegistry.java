/*
 * Keeps a static registry that installs native method hooks and routes each hooked call to one
 * interceptor or a list of listeners for that Method. initialize runs a fixed sequence: preload
 * classes, checkEnvironment (load a hook class from an embedded blob, then write and load a native
 * binary chosen by CPU ABI and API level), optional analytics start, hookSource.install, and
 * installHooks. installHooks fires probe and calendar hooks and succeeds only when the three
 * calendar flags are all set. Hooked calls enter through invokeHooked, which counts reentry depth
 * and hands off to dispatchHook. Shared state is static flags and two Method-keyed maps, most of
 * them read and written under the class lock.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Every member is static, so all callers share one set of state flags and one pair of hook maps
 * per class loader.
 */
public class HookRegistry {
    /**
     * Decoded once during class initialization; every other member looks entries up by fixed
     * index, so the order of this table must not change.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", ""
    });
    /**
     * Set by configure; until then getStatus reports not configured and needsInit returns false.
     */
    private static boolean configured = false;
    /**
     * Becomes true only at the very end of a successful initialize, so any early failure leaves
     * needsInit returning true.
     */
    private static boolean initialized = false;
    private static boolean analyticsEnabled = false;
    private static boolean suspended = false;
    /**
     * Both this and debugMode start true, so a configured, initialized registry reports the
     * combined status in getStatus until one of them is cleared.
     */
    private static boolean sdkEnabled = true;
    private static boolean debugMode = true;
    /**
     * Volatile because invokeHooked reads it without taking the class lock.
     */
    private static volatile boolean tracing = false;
    /**
     * Counts how deeply invokeHooked is nested on the current call path; isGuarded reports whether
     * that depth is above zero.
     */
    private static final ReentryCounter guard = new ReentryCounter();
    /**
     * Lists are copy-on-write so dispatchHook can iterate outside the class lock while
     * registerListener appends to them.
     */
    private static Map<Method, CopyOnWriteArrayList<MethodListener>>
            listenersByMethod = new HashMap<Method, CopyOnWriteArrayList<MethodListener>>();
    /**
     * Holds at most one interceptor per method; a later registration replaces the earlier one, and
     * dispatchHook prefers it over any listeners.
     */
    private static Map<Method, MethodInterceptor> interceptorsByMethod = new HashMap<Method, MethodInterceptor>();
    /**
     * Loaded by checkEnvironment; used reflectively to load the native library, start analytics
     * and set the native log mode.
     */
    private static Class<?> hookClass = null;
    /**
     * A ReflectiveMethodHook on Lollipop and later, otherwise a LegacyMethodHook; registerListener
     * and registerInterceptor need it set before they install a hook.
     */
    private static MethodHook hookSource;
    /**
     * Set on the first startAnalytics call, whatever its outcome, so analytics start is attempted
     * only once.
     */
    private static boolean started = false;
    /**
     * Chosen by API level while the class initializes and fixed from then on.
     */
    public static String platformString = isNougatOrLater() ? decode("") : decode("");
    /**
     * Once set, checkEnvironment returns loadedFromJar at once instead of repeating the library
     * load.
     */
    private static boolean verified = false;
    private static boolean loadedFromJar = false;

    /**
     * Combined by installHooks; collectIfReady clears the pending flag when the registry is not
     * running.
     */
    static boolean calendarPending = false;
    static boolean calendarHooked = false;
    static boolean calendarReady = false;

    /**
     * Decodes the array in place and returns the same array instance.
     */
    private static String[] decodeAll(String[] encoded) {
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = decode(encoded[i]);
        }
        return encoded;
    }

    // Each character is XOR-ed with a five-value rotating key.
    private static String decode(String encoded) {
        // XOR is its own inverse, so the same routine both encodes and decodes; for example, the
        // character at index 7 uses key 7 % 5 = 2, which is 71. Interning makes repeated decodes
        // share one String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Being suspended does not stop hooks by itself; isRunning then depends on debugMode instead
     * of sdkEnabled.
     */
    public static synchronized void suspend() {
        suspended = true;
    }

    public static synchronized void resume() {
        suspended = false;
    }

    public static void setSdkEnabled(boolean enabled) { //NOT thread safe: unsynchronized
        try {
            sdkEnabled = enabled;
            if (!sdkEnabled) {
                Logger.info(STRINGS[48], STRINGS[47]);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    public static void setDebugMode(boolean enabled) {
        try {
            debugMode = enabled;
            if (!debugMode) {
                Logger.info(STRINGS[108], STRINGS[107]);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    public static void configure() { // NOT thread safe: unsynchronized
        configured = true;
    }

    /**
     * The checks run in a fixed order: not configured, then both modes off, then not initialized.
     * For example, configured and initialized with sdkEnabled false and debugMode true passes the
     * first three checks, fails the next two, and returns STRINGS[40].
     */
    public static synchronized String getStatus() {
        if (!configured) {
            return STRINGS[38];
        }
        if (!sdkEnabled && !debugMode) {
            return STRINGS[39];
        }
        if (!initialized) {
            return STRINGS[37];
        }
        if (sdkEnabled && debugMode) {
            return STRINGS[41];
        }
        if (sdkEnabled) {
            return STRINGS[42];
        }
        return STRINGS[40];
    }

    /**
     * When not suspended, sdkEnabled decides; when suspended, debugMode decides. For example,
     * initialized and suspended with sdkEnabled false and debugMode true gives true.
     */
    public static synchronized boolean isRunning() {
        return initialized && (!suspended && sdkEnabled || suspended && debugMode);
    }

    /**
     * True only in the window after configure and before a successful initialize.
     */
    public static synchronized boolean needsInit() {
        if (!configured) {
            return false; // app not ready for init
        } else if (initialized) {
            return false; // already done
        }
        return true;
    }

    /**
     * Unlike isRunning, this ignores both suspended and debugMode.
     */
    public static synchronized boolean isReady() {
        if (!initialized) {
            return false;
        } else if (!sdkEnabled) {
            return false;
        }
        return true;
    }

    /**
     * Needs neither configure nor initialize; true when either mode is on.
     */
    public static synchronized boolean isEnabled() {
        if(sdkEnabled || debugMode) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reflects the result of the native init call made by startAnalytics; false until that call
     * succeeds.
     */
    public static boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    /**
     * While tracing, invokeHooked returns the default result for View targets without dispatching.
     */
    public static void startTracing() {
        tracing = true;
    }

    public static void stopTracing() {
        tracing = false;
    }

    public static boolean isGuarded() {
        try {
            return guard.depth() > 0;
        } catch(IllegalArgumentException e) {
            throw e;
        } 
    }

    private static boolean isDeviceBlocked() {
        return false;
    }

    /**
     * Returns true only after a native binary has been written and loaded through the hook class.
     * Analytics callers skip the rollout and device checks. After the first full pass the result
     * is cached in verified and loadedFromJar.
     */
    private static boolean checkEnvironment(Context context, SettingsProvider tracker, boolean isAnalytics) {
        boolean deadCode = MethodListener.altFlow;
        if (deadCode) {
            return verified;
        }
        if (verified) {
            return loadedFromJar;
        }
        // Returns before verified is set, so later calls check the rollout state again.
        if (!isAnalytics && RolloutState.isDisabled()) {
            reportRestriction(tracker, true, STRINGS[120]);
            return false;
        }
        // shouldSkipHooks reports its own reason, and verified stays unset here too.
        if (!isAnalytics && isLollipopOrLater() && shouldSkipHooks(tracker)) {
            return false;
        }
        // Set before the load is attempted, so a load failure below is remembered: later calls
        // return loadedFromJar, which stays false.
        verified = true;
        if (isDeviceBlocked()) {
            tracker.getContext().logError(STRINGS[115], STRINGS[114],
                    Build.BRAND + STRINGS[150] + Build.MODEL);
            return false;
        }

        // Kept in step with binaries, so names.get(i) labels binaries.get(i) in the success log.
        List<String> binaries = new ArrayList<String>(); // encoded binary blobs
        List<String> names = new ArrayList<String>(); // matching binary names
        // Lets the calling thread write the jar and library files; the previous policy is restored
        // in the outer finally.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            if (isLollipopOrLater()) {
                hookClass = loadHookClass(context, STRINGS[122], STRINGS[132]);
                if (hookClass == null) {
                    return false;
                }

                ReflectiveMethodHook reflectiveHook = new ReflectiveMethodHook(hookClass, tracker);
                hookSource = reflectiveHook;

                // Pick the binary variant matching the hook mode and API level
                if (MainThreadPoster.matchesCpuAbiPrefix() || MainThreadPoster.cpuAbiHasSuffix()) {
                    // The 64-bit candidate is added first, so it is tried before the 32-bit one.
                    // Variant precedence is: alternate rollout state, then API 23, then 24 or 25,
                    // and any other level from Lollipop on uses the Lollipop binaries.
                    if (MainThreadPoster.cpuAbiHasSuffix()) {
                        String binary = RolloutState.isAlternateState() ? AlternateBinaries.arm64Binary()
                                : isMarshmallow() ? MarshmallowBinaries.arm64Binary()
                                : isNougat() ? NougatBinaries.arm64Binary()
                                : LollipopBinaries.arm64Binary();
                        // An empty blob means there is no variant for this ABI and level, so it is
                        // left out rather than written.
                        if (binary.length() > 0) {
                            binaries.add(binary);
                            names.add(RolloutState.isAlternateState() ? STRINGS[118]
                                    : isMarshmallow() ? STRINGS[124]
                                    : isNougat() ? STRINGS[119]
                                    : STRINGS[111]);
                        }
                    }

                    String binary = RolloutState.isAlternateState() ? AlternateBinaries.armBinary()
                            : isMarshmallow() ? MarshmallowBinaries.armBinary()
                            : isNougat() ? NougatBinaries.armBinary()
                            : LollipopBinaries.armBinary();
                    if (binary.length() > 0) {
                        binaries.add(binary);
                        names.add(RolloutState.isAlternateState() ? STRINGS[129]
                                : isMarshmallow() ? STRINGS[131]
                                : isNougat() ? STRINGS[128]
                                : STRINGS[109]);
                    }
                } else if (MainThreadPoster.matchesAlternateCpuAbi() || MainThreadPoster.cpuAbiEqualsReference()) {
                    if (MainThreadPoster.cpuAbiEqualsReference()) {
                        String binary = RolloutState.isAlternateState() ? AlternateBinaries.x86_64Binary()
                                : isMarshmallow() ? MarshmallowBinaries.x86_64Binary()
                                : isNougat() ? NougatBinaries.x86_64Binary()
                                : LollipopBinaries.x86_64Binary();
                        if (binary.length() > 0) {
                            binaries.add(binary);
                            names.add(RolloutState.isAlternateState() ? STRINGS[151]
                                    : isMarshmallow() ? STRINGS[137]
                                    : isNougat() ? STRINGS[125]
                                    : STRINGS[139]);
                        }
                    }

                    String binary = RolloutState.isAlternateState() ? AlternateBinaries.x86Binary()
                            : isMarshmallow() ? MarshmallowBinaries.x86Binary()
                            : isNougat() ? NougatBinaries.x86Binary()
                            : LollipopBinaries.x86Binary();
                    if (binary.length() > 0) {
                        binaries.add(binary);
                        names.add(RolloutState.isAlternateState() ? STRINGS[148]
                                : isMarshmallow() ? STRINGS[126]
                                : isNougat() ? STRINGS[135]
                                : STRINGS[123]);
                    }
                } else {
                    // An ABI outside both families has no binary, so the environment check fails.
                    tracker.getContext().logError(STRINGS[121], STRINGS[142], MainThreadPoster.getCpuAbi());
                    return false;
                }
            } else {
                // Before Lollipop there is one candidate per ABI, and it is added without the
                // empty-blob check.
                hookClass = loadHookClass(context, STRINGS[147], STRINGS[153]);
                if (hookClass == null) {
                    return false;
                }
                hookSource = new LegacyMethodHook(hookClass, tracker);

                if (MainThreadPoster.matchesCpuAbiPrefix()) {
                    binaries.add(LegacyBinaries.armBinary());
                    names.add(STRINGS[113]);
                } else if (MainThreadPoster.matchesAlternateCpuAbi()) {
                    binaries.add(LegacyBinaries.x86Binary());
                    names.add(STRINGS[145]);
                } else {
                    tracker.getContext().logError(STRINGS[127], STRINGS[116], MainThreadPoster.getCpuAbi());
                    return false;
                }
            }

            // Reached when every matching variant was an empty string.
            if (binaries.isEmpty()) {
                tracker.getContext().logError(STRINGS[130], STRINGS[146], MainThreadPoster.getCpuAbi());
                return false;
            }

            // The same path is overwritten for each candidate in turn.
            File libFile =
                    new File(context.getFilesDir().getPath(), STRINGS[141]);
            try {
                // try each candidate binary until one installs
                for (int i = 0; i < binaries.size(); i++) {
                    // The stream is closed before the load call, so the whole file is on disk when
                    // the library is loaded.
                    try (OutputStream file =
                            new BufferedOutputStream(new FileOutputStream(libFile))) {
                        file.write(BlobDecoder.decode(binaries.get(i)));
                    }

                    // Runs before every load attempt, including retries.
                    NativeLibraryHelper.prepare(tracker);
                    try {
                        // Calls a static method of the hook class with the library's absolute
                        // path; a successful return marks the load done and ends the loop.
                        hookClass.getMethod(STRINGS[110], String.class)
                                .invoke(null, libFile.getAbsolutePath());
                        loadedFromJar = true;
                        Logger.debug(STRINGS[144], STRINGS[138] + names.get(i));
                        return true;
                    } catch (InvocationTargetException e) {
                        // only the last candidate's failure is fatal
                        if (i == binaries.size() - 1) {
                            // The rethrown exception is caught by the InvocationTargetException
                            // handler below, which logs it and returns false.
                            throw e;
                        }
                    }
                }
                return false;
            } catch (IOException e) {
                tracker.getContext().logError(STRINGS[136],
                        STRINGS[134] + e.getClass().getName() + STRINGS[152], ExceptionFormatter.format(e));
                return false;
            } catch (NoSuchMethodException e) {
                tracker.getContext().logError(STRINGS[133], STRINGS[117], ExceptionFormatter.format(e));
                return false;
            } catch (IllegalAccessException e) {
                tracker.getContext().logError(STRINGS[140], STRINGS[112], ExceptionFormatter.format(e));
                return false;
            } catch (InvocationTargetException e) {
                tracker.getContext().logError(STRINGS[143], STRINGS[149], ExceptionFormatter.format(e));
                return false;
            } finally {
                // Deletes the file on every exit path, success included.
                libFile.delete();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Analytics start after the environment check but before hook installation, so analytics can
     * be running even if a later hook step fails. Because checkEnvironment has already run, the
     * second call inside startAnalytics returns the cached result. Any false return leaves
     * initialized unset.
     */
    public static synchronized boolean initialize(Context context, SettingsProvider tracker,
                                                  boolean isAnalyticsMode,
                                                  String appKey,
                                                  String enableToken) {
        try {
            // On Lollipop and later, a config switch turns off hooking entirely, and nothing is
            // loaded.
            if(isLollipopOrLater() && Config.hooksDisabled) {
                return false;
            }

            preloadClasses();

            if(!checkEnvironment(context, tracker, false)) {
                Logger.debug(STRINGS[4], STRINGS[5]);
                return false;
            }

            // A null key skips analytics but still goes on to install the hooks.
            if (appKey != null) {
                HookRegistry.startAnalytics(tracker, context, appKey, enableToken);
            }

            // Must come before installHooks, because installHooks registers listeners through
            // hookSource.hook.
            if(!hookSource.install(isAnalyticsMode)) {
                Logger.debug(STRINGS[6], STRINGS[7]);
                return false;
            }

            if (!installHooks()) {
                Logger.debug(STRINGS[2], STRINGS[9]);
                return false;
            }

            if(!hookSource.isAvailable()) {
                Logger.debug(STRINGS[8], STRINGS[3]);
                return false;
            }

            // Runs only after every hook check passes and before the registry is marked
            // initialized.
            LogTag.verifyReflection();
            initialized = true;
            return true;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * A single try covers all the names, so the first class that fails to load skips the rest.
     */
    private static void preloadClasses() {
        // Loads classes ahead of hooking; failures are ignored
        try {
            Class.forName(STRINGS[72]);
            Class.forName(STRINGS[79]);
            Class.forName(STRINGS[83]);
            Class.forName(STRINGS[63]);
            Class.forName(STRINGS[67]);
            Class.forName(STRINGS[62]);
            Class.forName(STRINGS[80]);
            Class.forName(STRINGS[76]);
            Class.forName(STRINGS[64]);
            Class.forName(STRINGS[77]);
            Class.forName(STRINGS[68]);
            Class.forName(STRINGS[60]);
            Class.forName(STRINGS[69]);
            Class.forName(STRINGS[73]);
            Class.forName(STRINGS[70]);
            Class.forName(STRINGS[65]);
            Class.forName(STRINGS[74]);
            Class.forName(STRINGS[75]);
            Class.forName(STRINGS[66]);
            Class.forName(STRINGS[78]);
            Class.forName(STRINGS[61]);
            Class.forName(STRINGS[81]);
            Class.forName(STRINGS[85]);
            Class.forName(STRINGS[71]);
            Class.forName(STRINGS[84]);
            Class.forName(STRINGS[82]);
        } catch (Exception e) {
            // Suppress exceptions, do not fail initialization
        }
    }

    /**
     * The thrown exception only serves as a branch: when the registry is not running, it requests
     * garbage collection on Lollipop and later and clears calendarPending; when running, it does
     * nothing.
     */
    static void collectIfReady() {
        try {
            if (!isRunning()) {
                throw new Exception();
            }
        } catch (Exception ignored) {
            if (isLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }

            calendarPending = false;
        }
    }

    /**
     * Registers a probe listener and calls the probe target once, then hooks a GregorianCalendar
     * method and triggers it. The method hooked depends on API level: before API 24 it is the
     * method named by STRINGS[45]; from 24 on, or when altFlowLevel is nonzero, it is the two-int
     * method named by STRINGS[46]. The result is true only if all three calendar flags are set
     * after these calls; a missing method gives false.
     */
    private static boolean installHooks()  {
        try {
            HookRegistry.registerListener(ProbeTarget.class.getDeclaredMethod("", String.class),
                    new ProbeListener(), 1, false);
            ProbeTarget.invokeEcho(STRINGS[44]);
            boolean nougatOrLater = isNougatOrLater();
            if (!nougatOrLater) {
                Method filter = GregorianCalendar.class
                        .getDeclaredMethod(STRINGS[45]);
                HookRegistry.registerListener(filter, new LegacyCalendarListener(),
                        0, false);
                // Calling setGregorianChange on a fresh calendar makes the hooked method run once,
                // so its listener can fire.
                new GregorianCalendar().setGregorianChange(new Date());
            }
            if(nougatOrLater || MethodListener.altFlowLevel != 0) {
                Method clear = GregorianCalendar.class
                        .getDeclaredMethod(STRINGS[46], int.class, int.class);
                Method resolve = GregorianCalendar.class.
                        getDeclaredMethod(STRINGS[43]);
                if (clear != null && resolve != null) {
                    HookRegistry.registerListener(clear, new CalendarListener(), 0, false);
                    try {
                        // The call runs on a fresh calendar so that the hooked method is reached
                        // once.
                        resolve.invoke(new GregorianCalendar());
                    }
                    catch (Exception e) {
                        // ignored; the hook flags below decide the result
                    }
                }

            }
            return calendarPending && calendarHooked && calendarReady;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * started is set before any check, so an early return here is never retried. Skips devices
     * below Gingerbread, then runs the environment check in analytics mode, which bypasses the
     * rollout and device skips.
     */
    public static synchronized void startAnalytics(SettingsProvider tracker, Context context, String appKey,
                                                   String enableToken) {
        // Do nothing if analytics is already running
        if (started) {
            return;
        }
        started = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }

        if (!checkEnvironment(context, tracker, true)) {
            Logger.debug(STRINGS[0], STRINGS[1]);
            return;
        }

        // Overwrites analyticsEnabled with the native result, even when that result is false.
        analyticsEnabled = invokeNativeInit(tracker, appKey, enableToken);
    }

    /**
     * Looks up a static method on hookClass taking two Strings and unboxes its Boolean result.
     * Each reflective failure is logged and returns false.
     */
    private static boolean invokeNativeInit(SettingsProvider tracker, String appKey, String enableToken) {
        try {
            Method init = hookClass.getMethod(STRINGS[56], String.class, String.class);
            boolean success = (Boolean)init.invoke(null, appKey, enableToken);
            Logger.debug(STRINGS[51], STRINGS[59]
                    + success + STRINGS[50] + appKey);
            return success;
        } catch (NoSuchMethodException e) {
            tracker.getContext().logError(STRINGS[54], STRINGS[58], ExceptionFormatter.format(e));
            return false;

        } catch (IllegalAccessException e) {
            tracker.getContext().logError(STRINGS[55], STRINGS[53], ExceptionFormatter.format(e));
            return false;
        } catch (InvocationTargetException e) {
            tracker.getContext().logError(STRINGS[52], STRINGS[57], ExceptionFormatter.format(e));
            return false;
        }
    }

    /**
     * Only debug builds pass the -1 level on to the native side.
     */
    public static void flushHooks() {
        try {
            if (Config.debugBuild) {
                setNativeMode(-1);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Runs a no-op task synchronously on the event dispatcher first, then sets the level
     * reflectively. Any failure, including hookClass still being null, is only logged at verbose
     * level.
     */
    public static void setNativeMode(int logLevel) { //NOT thread safe: unsynchronized
        if (Config.debugBuild) {
            EventDispatcher.runSync(new NoOpTask());
            Logger.verbose(STRINGS[104], STRINGS[105]);
            try {
                hookClass.getMethod(STRINGS[102], int.class).invoke(null, logLevel);
            } catch (Exception e) {
                Logger.verbose(STRINGS[103], STRINGS[106]
                        + e);
            }
        }
    }

    /**
     * The native hook is installed only on the first registration for a method, so argCount and
     * onMainThread from later calls have no effect. Listeners are appended without a duplicate
     * check, so registering the same listener twice makes it run twice.
     */
    static synchronized void registerListener(final Method method, final MethodListener listener,
                                              final int argCount, final boolean onMainThread) {
        boolean deadCode = MethodListener.altFlow;
        if (!deadCode) {
            if (!listenersByMethod.containsKey(method)) {
                // install the hook only if no interceptor already did
                if (!interceptorsByMethod.containsKey(method)) {
                    hookSource.hook(method, argCount, onMainThread);
                }
                listenersByMethod.put(method, new CopyOnWriteArrayList<MethodListener>());
            }
            listenersByMethod.get(method).add(listener);
            return;
        }
        AbstractTask.toggle = !AbstractTask.toggle;
    }

    /**
     * Does nothing when the registry is not running; it passes an argument count of 0.
     */
    public static synchronized void registerIfActive(Method method, final MethodListener listener) {
        if (!isRunning()) {
            return;
        }
        HookRegistry.registerListener(method, listener, 0, false);
    }

    /**
     * Uses the method's parameter count as the hook argument count, up to 7; an 8-parameter method
     * throws. The running check comes first, so when the registry is not running even an oversized
     * method returns silently.
     */
    public static synchronized void registerChecked(Method method, final MethodListener listener) {
        if (!isRunning()) {
            return;
        }
        final Class<?>[] argTypes = method.getParameterTypes();
        if (argTypes.length > 7) {
            throw new IllegalArgumentException(STRINGS[17]);
        }
        HookRegistry.registerListener(method, listener, argTypes.length, false);
    }

    /**
     * Skips methods that already have a listener list; the nested synchronized call re-enters the
     * same class lock.
     */
    public static synchronized void registerOnce(Method method, MethodListener listener) {
        if (!listenersByMethod.containsKey(method)) {
            registerIfActive(method, listener);
        }
    }

    /**
     * Like registerOnce, but through the checked path, so the hook gets the method's real
     * parameter count.
     */
    public static synchronized void registerOnceChecked(Method method, MethodListener listener) {
        if (!listenersByMethod.containsKey(method)) {
            registerChecked(method, listener);
        }
    }

    /**
     * Returns true even when registerChecked did nothing because the registry is not running; only
     * a failed method lookup gives false. The exception for more than seven parameters is not
     * caught here.
     */
    public static boolean registerMethodListener(final MethodListener listener, final Class<?> classRef,
                                                 final String methodName, Class<?>... parameterTypes) {
        try {
            HookRegistry.registerChecked(ViewUtils.findMethod(classRef, methodName, parameterTypes), listener);
        } catch (NoSuchMethodException e) {
            return false;
        }
        return true;
    }

    /**
     * Walks up the superclass chain until it reaches null, registering each declared method with a
     * matching name through registerOnce, so each overload and each override is hooked separately
     * with an argument count of 0.
     */
    public static void registerAllNamed(Class<?> type, String name, final MethodListener listener) {
        int altLevel = MethodListener.altFlowLevel;
        if (type == null) {
            return;
        }
        for (Method potentialTarget : type.getDeclaredMethods()) {
            if(potentialTarget.getName().equals(name)) {
                HookRegistry.registerOnce(potentialTarget, listener);
            }
            if(altLevel != 0) {
                break;
            }
        }

        // Find candidates in super classes, if any
        registerAllNamed(type.getSuperclass(), name, listener);
    }

    /**
     * Replaces any previous interceptor for the method. Because dispatchHook checks interceptors
     * first, listeners already registered for this method stop receiving calls.
     */
    static synchronized void registerInterceptor(final Method method, final MethodInterceptor interceptor) {
        boolean deadCode = MethodListener.altFlow;
        // install the hook only if neither an interceptor nor a listener already did
        if (!deadCode && !interceptorsByMethod.containsKey(method)
                && !listenersByMethod.containsKey(method)) {
            hookSource.hook(method, 0, false);
        }
        interceptorsByMethod.put(method, interceptor);
        if (AbstractTask.toggle) {
            MethodListener.altFlow = !deadCode;
        }
    }

    /**
     * Balances guard.enter with exit in finally, so the reentry depth is restored even when the
     * task throws. TaskExecutor.run receives defaultResult as the value to use for this call.
     */
    public static Object invokeHooked(
            Object target, Method method, Object defaultResult, Object... arguments) {
        if (tracing && target instanceof View) {
            // Views are not dispatched while tracing
            return defaultResult;
        }
        try {
            guard.enter();
            return TaskExecutor.run(STRINGS[154], defaultResult,
                    new HookInvocation(method, target, defaultResult, arguments),
                    false);
        } finally {
            guard.exit();
        }
    }

    /**
     * Reads both maps under the class lock but calls out after releasing it, so listeners and
     * interceptors can register further hooks without deadlocking. An interceptor's return value
     * replaces the result; listeners only observe the call, and the original result is returned.
     * The tracer push and pop are paired through finally.
     */
    static Object dispatchHook(Object target, Method method, Object result, Object[] arguments) {
        int altLevel = MethodListener.altFlowLevel;
        if (Tracer.current != null) {
            Tracer.current.logMethod(method, arguments.length);
        }
        try {
            MethodInterceptor interceptor;
            CopyOnWriteArrayList<MethodListener> callbacks;
            synchronized (HookRegistry.class) {
                interceptor = interceptorsByMethod.get(method);
                callbacks = listenersByMethod.get(method);
            }
            if (interceptor != null) {
                return interceptor.intercept(method, target, result);
            } else if (callbacks != null) {
                for (final MethodListener callback : callbacks) {
                    callback.onInvoke(method, target, arguments, result);
                    if(altLevel != 0) {
                        break;
                    }
                }
            }
            return result;
        } finally {
            if (Tracer.current != null) {
                Tracer.current.popTrace();
            }
        }
    }

    static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Checks run in order, and the first match returns: API level above 27; from API 23 on, a
     * nonzero value of the Build.VERSION field named by STRINGS[14], or a failure to read that
     * field; a restricted device; and a manufacturer prefix. For example, on API 28 it reports and
     * returns true at once.
     */
    static boolean shouldSkipHooks(SettingsProvider tracker) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            return reportRestriction(tracker, true, STRINGS[16]);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // The field is read reflectively by name, so a missing field lands in the catch
                // below and counts as a skip.
                if (Build.VERSION.class.getField(STRINGS[14]).getInt(null) != 0) {
                    return reportRestriction(tracker, true, STRINGS[10]);
                }
            } catch (Exception e) {
                return reportRestriction(tracker, true, STRINGS[15]);
            }
        }

        if (isRestrictedDevice()) {
            // On a restricted device with the rollout in its active state, this returns false
            // without reporting anything and also skips the manufacturer check below.
            return reportRestriction(tracker, !RolloutState.isActiveState(), STRINGS[11]);
        }

        if(Build.MANUFACTURER.toLowerCase().startsWith(STRINGS[13]))
            return reportRestriction(tracker, true, STRINGS[12]);
        return false;
    }

    /**
     * Reports only when skipping, and returns the flag so callers can return this call directly.
     */
    private static boolean reportRestriction(SettingsProvider tracker, boolean shouldSkip,
                                             String restriction) {
        if (shouldSkip) {
            tracker.getContext().report(EventType.DEVICE_RESTRICTED,
                    new RestrictionEvent(restriction));
        }
        return shouldSkip;
    }

    /**
     * Matches when the manufacturer starts with a prefix and the lowercased model contains any of
     * the listed substrings.
     */
    public static boolean isModelRestricted() {
        String model = Build.MODEL.toLowerCase();
        return Build.MANUFACTURER.toLowerCase().startsWith(STRINGS[94]) &&
                (model.contains(STRINGS[100]) ||
                        model.contains(STRINGS[97]) ||
                        model.contains(STRINGS[99]) ||
                        model.contains(STRINGS[96]) ||
                        model.contains(STRINGS[98]) ||
                        model.contains(STRINGS[95]) ||
                        model.contains(STRINGS[101]));
    }

    public static boolean isRestrictedDevice() {
        return isOemRestricted() || isModelRestricted();
    }

    /**
     * Unlike isModelRestricted, the manufacturer must match exactly, not by prefix.
     */
    public static boolean isOemRestricted() {
        String model = Build.MODEL.toLowerCase();
        return Build.MANUFACTURER.toLowerCase().equals(STRINGS[23]) &&
                (model.contains(STRINGS[20]) ||
                        model.contains(STRINGS[21]) ||
                        model.contains(STRINGS[28]) ||
                        model.contains(STRINGS[36]) ||
                        model.contains(STRINGS[29]) ||
                        model.contains(STRINGS[31]) ||
                        model.contains(STRINGS[24]) ||
                        model.contains(STRINGS[33]) ||
                        model.contains(STRINGS[22]) ||
                        model.contains(STRINGS[30]) ||
                        model.contains(STRINGS[35]) ||
                        model.contains(STRINGS[27]) ||
                        model.contains(STRINGS[34]) ||
                        model.contains(STRINGS[19]) ||
                        model.contains(STRINGS[18]) ||
                        model.contains(STRINGS[26]) ||
                        model.contains(STRINGS[32]) ||
                        model.contains(STRINGS[25]));
    }

    static boolean isMarshmallow() {
        // Exactly API 23; later levels do not count.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    static boolean isNougat() {
        // API 24 or 25 only; isNougatOrLater covers 24 and above.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Decodes the blob and caches it as a jar in the cache directory under a name that includes
     * the version, so one version's file is reused across runs. The jar is written to a temporary
     * file and then renamed, so the cached name appears only once the jar is closed. A class
     * loader, built reflectively by class name over that file with the app's loader as parent,
     * returns the class named by STRINGS[88]. Any reflective or I/O failure returns null.
     */
    private static Class<?> loadHookClass(Context context, String blob, String version) {
        try {
            byte[] library = BlobDecoder.decode(blob);
            // file name includes the version
            File file =
                    new File(context.getCacheDir(),
                            STRINGS[92] + version +
                                    STRINGS[91]);
            Object loader = file;
            if (!MethodListener.altFlow) {
                if (!file.exists()) {
                    File archive =
                            File.createTempFile(STRINGS[90],
                                    STRINGS[86],
                                    context.getCacheDir());
                    try (JarOutputStream outStream = new JarOutputStream(new FileOutputStream(archive))) {
                        outStream.putNextEntry(new JarEntry(STRINGS[87]));
                        outStream.write(library);
                        outStream.closeEntry();
                    }
                    archive.renameTo(file);
                }
                // Constructor arguments are the jar path, the cache directory, null, and this
                // class's loader as parent.
                loader = Class.forName(STRINGS[89])
                        .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                        .newInstance(file.getPath(),
                                context.getCacheDir().getAbsolutePath(), null,
                                HookRegistry.class.getClassLoader());
            }
            // find and return class
            Method compile = loader.getClass().getMethod(STRINGS[93], String.class);
            return (Class<?>) compile.invoke(loader, STRINGS[88]);
        } catch (ClassNotFoundException  | InvocationTargetException | InstantiationException
                | NoSuchMethodException| IllegalAccessException | IOException exception) {
            return null;
        }
    }

    /**
     * Returns a fixed decoded entry from the string table.
     */
    static String getLabel() {
        return STRINGS[49];
    }
}
