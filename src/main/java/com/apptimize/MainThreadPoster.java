/*
 * Collects device, process and app facts for the SDK and posts tasks to the Android main thread.
 * Most answers come from PackageManager, Build constants, ActivityManager or the shared
 * PreferenceStore. Several results are computed once and kept in static fields for the life of the
 * process, so the first call decides the value: firstRun, versionChanged, debuggable and cpuAbi.
 * Preference keys, log messages and comparison strings are read from the STRINGS table by index.
 * init must be called before getCacheDir or getFilesDir, which read the stored application
 * context.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MainThreadPoster
{
    // String table, decoded once when the class is loaded.
    private static final String[] STRINGS;

    /**
     * Static initializers run in textual order, so this block must stay above certSubjectChars,
     * whose initializer reads STRINGS; if it ran later, that read would hit a null array.
     */
    static
    {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // The decoded array has the same length and indices as the encoded one, so every
        // STRINGS[n] lookup in the class keeps its position.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with one of five fixed masks, chosen by position modulo 5; for example
     * index 7 uses 7 % 5 = 2, so mask 51. Applying the same XOR twice gives back the input. The
     * result is interned, so equal decoded strings share one instance.
     */
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 34;
                    break;
                case 1:
                    mask = 92;
                    break;
                case 2:
                    mask = 51;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public static final String TAG = MainThreadPoster.class.getSimpleName();

    /**
     * Null when no main looper exists; runOnMainThread then falls back to the executor.
     */
    private static final Handler mainHandler;

    /**
     * Boxed Booleans and a null String mean "not computed yet"; each is filled on first use and
     * never reset.
     */
    private static Boolean firstRun = null;
    private static Boolean versionChanged = null;
    private static Boolean debuggable = null;
    private static String cpuAbi = null;

    /* A certificate whose subject contains all of these characters is
       treated like a debuggable build. */
    private static final Set<String> certSubjectChars = new HashSet<String>(Arrays.asList(
            STRINGS[46], STRINGS[44], STRINGS[45]
    ));

    static
    {
        if (Looper.getMainLooper() != null)
        {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        else
        {
            mainHandler = null;
        }
    }

    /**
     * Reads the stored value; if there is none yet, registers a listener that fills it in and waits a moment for it.
     */
    public static String getOrAwaitStoredValue(Context applicationContext, SettingsProvider settings)
    {
        // Normalizes to the app-wide context, so the store and the listener never get the caller's
        // own context.
        applicationContext = applicationContext.getApplicationContext();

        // The reference is shared with the ReferenceUpdater, so a value the listener sets from
        // another thread is visible to the read below.
        final AtomicReference<String> id = new AtomicReference<String>(null);

        id.set(PreferenceStore.getInstance().getString(applicationContext, STRINGS[43], null));
        if (id.get() == null)
        {
            PreferenceStore.getInstance().addListener(applicationContext, new ReferenceUpdater(id));
            // Waits with a bound of 1000 passed to ReferenceUpdater.await; if the listener has not
            // filled the reference by then, null is returned.
            ReferenceUpdater.await(id, 1000);
        }
        return id.get();
    }

    /**
     * Whether or not this is the first run.
     */
    public static boolean isFirstRun(Context context, SettingsProvider settings)
    {
        // checkVersion sets both firstRun and versionChanged, so whichever of this method or
        // hasVersionChanged runs first computes both values.
        if (firstRun == null)
        {
            checkVersion(context, settings);
        }
        return firstRun;
    }

    /**
     * Whether or not the current app version is different from that of the last run.
     */
    public static boolean hasVersionChanged(Context context, SettingsProvider settings)
    {
        if (versionChanged == null)
        {
            checkVersion(context, settings);
        }
        return versionChanged;
    }

    private static void checkVersion(Context context, SettingsProvider settings)
    {
        // Both flags become false before the lookup, so a NameNotFoundException leaves them false
        // rather than null, and unboxing in the callers cannot throw.
        firstRun = false;
        versionChanged = false;

        String appVersion;
        PackageInfo packageInfo;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (NameNotFoundException ex)
        {
            Logger.warn(TAG, STRINGS[20], ex);
            return;
        }

        // Combines name and code, for example versionName "2.1" and versionCode 34 give "2.1 34".
        // A change in either part counts as a new version.
        appVersion = packageInfo.versionName + " " + packageInfo.versionCode;

        String previousVersion = PreferenceStore.getInstance().getString(context, STRINGS[19], null);
        // First run only when nothing was stored; a missing or mismatched value also marks a
        // version change and stores the current string.
        firstRun = previousVersion == null;
        if (previousVersion == null || !appVersion.equals(previousVersion))
        {
            versionChanged = true;

            PreferenceStore.getInstance().putString(context, STRINGS[18], appVersion);
        }
    }

    public static String getStoredValue(Context context)
    {
        return PreferenceStore.getInstance().getString(context, STRINGS[41], null);
    }

    public static void registerListener(Context context, final String apptimizeAppKey)
    {
        PreferenceStore.getInstance().addListener(context, new AppKeyListener(apptimizeAppKey));
    }

    public static boolean isMainThread() {
        // A background thread without a looper has a null myLooper, so the comparison gives false
        // there.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean currentActivityHasWindowFocus(Context context)
    {
        final Activity activity = getCurrentActivity(context);
        // False when no activity can be found.
        return activity != null && activity.hasWindowFocus();
    }

    public static Activity getCurrentActivity(Context context)
    {
        // check to see if we are the base context
        if (context instanceof Activity)
        {
            return (Activity) context;
        }
        else if (context instanceof ContextWrapper)
        {
            // Unwraps only one level; a wrapper around another wrapper falls through to the
            // reflection path.
            final Context contextWrapperContext = ((ContextWrapper) context).getBaseContext();
            if (contextWrapperContext instanceof Activity)
            {
                return (Activity) contextWrapperContext;
            }
        }

        // Fall back to reflection: return the activity of the first record whose flag field is false
        try
        {
            final Class<?> holderClass = Class.forName(STRINGS[7]);

            // invoke(null) means the named method must be static and take no arguments.
            final Object holder = holderClass.getMethod(STRINGS[6]).invoke(null);
            final Field recordsField = holderClass.getDeclaredField(STRINGS[10]);
            recordsField.setAccessible(true);
            final Object records = recordsField.get(holder);
            if (records == null)
            {
                return null;
            }
            // The field value is cast to Map; anything else raises ClassCastException, which is
            // caught and logged below.
            for (Object record : ((Map<?, ?>) records).values())
            {
                final Class<?> recordClass = record.getClass();

                final Field flagField = recordClass.getDeclaredField(STRINGS[11]);
                flagField.setAccessible(true);
                // Returns on the first record whose flag is false. With several such records,
                // which one is chosen depends on the map's iteration order. If none match, the
                // method returns null.
                if (!flagField.getBoolean(record))
                {
                    final Field activityField = recordClass.getDeclaredField(STRINGS[9]);
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            Logger.error(TAG, STRINGS[5], e);
        }
        catch (IllegalAccessException e)
        {
            Logger.error(TAG, STRINGS[4], e);
        }
        catch (InvocationTargetException e)
        {
            Logger.error(TAG, STRINGS[1], e);
        }
        catch (NoSuchFieldException e)
        {
            Logger.error(TAG, STRINGS[3], e);
        }
        catch (NoSuchMethodException e)
        {
            Logger.error(TAG, STRINGS[2], e);
        }
        catch (ClassCastException e)
        {
            Logger.error(TAG, STRINGS[8], e);
        }
        return null;
    }

    /**
     * Synchronized, so concurrent first calls run the signature check only once; the result is
     * cached for the process.
     */
    public static synchronized boolean isDebuggable(Context context, SettingsProvider settings) {
        if (debuggable == null) {
            debuggable = hasValidSignature(context, settings);
        }
        return debuggable;
    }
    /**
     * Returns true at once for a build with FLAG_DEBUGGABLE. Otherwise it parses each signing
     * certificate as X.509 and returns true if the subject name contains every character in
     * certSubjectChars. A package lookup or factory failure returns false.
     */
    private static boolean hasValidSignature(Context context, SettingsProvider settings)
    {
        // check to see if we're in a debuggable build
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            return true;
        }

        // no flag set => not debuggable, check certificate
        final PackageInfo packageInfo;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                                                                     PackageManager.GET_SIGNATURES);
        }
        catch (NameNotFoundException e)
        {
            Logger.info(TAG, STRINGS[34], e);
            return false;
        }

        final CertificateFactory certFactory;
        try
        {
            certFactory = CertificateFactory.getInstance(STRINGS[32]);
        }
        catch (CertificateException ex)
        {
            Logger.info(TAG, STRINGS[31], ex);
            return false;
        }

        // A certificate that fails to parse is logged in the catch below, and the loop goes on to
        // the next signature.
        for (Signature signature : packageInfo.signatures)
        {
            try
            {
                InputStream stream = new ByteArrayInputStream(signature.toByteArray());
                final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(stream);
                final String certName = cert.getSubjectX500Principal().getName();

                // Splits the subject into single-character strings, so only which characters
                // appear matters, not their order or count. For example, a subject "CN=ab" yields
                // C, N, =, a and b.
                final Set<String> subjectChars = new HashSet<String>(Arrays.asList(certName.split("")));

                if (subjectChars.containsAll(certSubjectChars))
                {
                    return true;
                }

                // In a debuggable package, report the certificate
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        && settings != null)
                {
                    // Reports each certificate that did not pass the character test, and only when
                    // a settings object was given.
                    settings.getContext().report(EventType.CERTIFICATE, new CertificateEvent(cert));
                }
            }
            catch (CertificateException e)
            {
                Logger.error(TAG, STRINGS[33], e);
            }
        }
        return false;
    }

    public static String getDeviceName(ApptimizeOptions apptimizeOptions, String id)
    {
        // An explicit name from the options takes precedence.
        if (apptimizeOptions.getDeviceName() != null)
        {
            return apptimizeOptions.getDeviceName();
        }
        else
        {
            // id must have at least six characters, or substring throws
            // StringIndexOutOfBoundsException. For example, model "Pixel 7" and id "a1b2c3d4" give
            // "Pixel 7 a1b2c3".
            return Build.MODEL + " " + (id.substring(0, 6));
        }
    }

    public static JSONObject buildDeviceInfo(Context context, boolean pushEnabled) throws JSONException
    {
        final JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(STRINGS[28], STRINGS[30]);
        deviceInfo.put(STRINGS[26], STRINGS[25]);
        deviceInfo.put(STRINGS[27], Build.VERSION.RELEASE);
        deviceInfo.put(STRINGS[24], pushEnabled);
        // If the version lookup fails, getAppVersionName's fallback string is stored instead.
        deviceInfo.put(STRINGS[29], getAppVersionName(context));
        return deviceInfo;
    }

    public static String getCpuAbi()
    {
        if (cpuAbi != null)
        {
            return cpuAbi;
        }

        // Below API 21 only the single CPU_ABI constant is available. From 21 on, the first entry
        // of SUPPORTED_ABIS is used, which is the device's preferred ABI.
        if (Build.VERSION.SDK_INT < 21)
        {
            cpuAbi = Build.CPU_ABI;
        }
        else
        {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }

        return cpuAbi;
    }

    public static boolean matchesCpuAbiPrefix()
    {
        final String cpuAbi = getCpuAbi();
        // The last term makes this method and matchesAlternateCpuAbi mutually exclusive: when this
        // returns true, that one is false.
        return cpuAbi.startsWith(STRINGS[39]) && !cpuAbi.equals(STRINGS[40]) && !matchesAlternateCpuAbi();
    }

    public static boolean matchesAlternateCpuAbi()
    {
        final String cpuAbi = getCpuAbi();
        // Matches either one exact value or any value with a given prefix.
        return cpuAbi.equals(STRINGS[16]) || cpuAbi.startsWith(STRINGS[15]);
    }

    public static boolean cpuAbiHasSuffix()
    {
        return getCpuAbi().endsWith(STRINGS[23]);
    }

    public static boolean cpuAbiEqualsReference()
    {
        final String cpuAbi = getCpuAbi();
        return cpuAbi.equals(STRINGS[0]);
    }

    public static String getDeviceId(Context context) {
        // Below API 14 an empty string is returned and DeviceIdProvider is not consulted.
        return Build.VERSION.SDK_INT >= 14 ? DeviceIdProvider.getDeviceId(context) : "";
    }

    public static boolean isMainProcess(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Compares the app's default process name with the current process name.
            // getProcessName returns "" when it finds no match, and the comparison then gives
            // false.
            return packageInfo.applicationInfo.processName.equals(MainThreadPoster.getProcessName(context));
        }
        catch (NameNotFoundException e)
        {
            Logger.verbose(TAG, STRINGS[17]);
        }
        return false;
    }

    public static boolean hasActivityInOtherProcess(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = packageInfo.activities;
            int count = activities.length;
            for (int i = 0; i < count; i++)
            {
                ActivityInfo activityInfo = activities[i];
                String activityProcess = activityInfo.processName;
                // True as soon as any declared activity runs outside the application's default
                // process.
                if (!activityProcess.equals(packageInfo.applicationInfo.processName))
                {
                    return true;
                }
            }
        }
        catch (NameNotFoundException e)
        {
            Logger.verbose(TAG, STRINGS[35]);
            // A failed package lookup also gives true.
            return true;
        }
        return false;
    }

    /**
     * Returns the name of the current process, or an empty string if it cannot be found.
     */
    public static String getProcessName(final Context context)
    {
        final int myPid = Process.myPid();
        // The service name passed here comes from the table and its result is cast to
        // ActivityManager.
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(STRINGS[13]);
        final List<RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();

        if (processInfos == null)
        {
            Logger.debug(TAG, STRINGS[14]);
            return "";
        }

        for (RunningAppProcessInfo processInfo : processInfos)
        {
            // Matches this process by pid. A null list or no matching pid gives "", with a debug
            // log either way.
            if (processInfo.pid == myPid)
            {
                return processInfo.processName;
            }
        }

        Logger.debug(TAG, STRINGS[12]);
        return "";
    }

    public static String getServiceProcessName(Context context, String serviceName)
    {
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (pInfo != null && pInfo.services != null)
            {
                for (ServiceInfo service : pInfo.services)
                {
                    // Exact name match only; the first declared service with that name wins.
                    if (service.name != null && service.name.equals(serviceName))
                    {
                        return service.processName;
                    }
                }
            }
        }
        catch (NameNotFoundException e)
        {
            Logger.verbose(TAG, STRINGS[36]);
            return "";
        }

        // Reached when no declared service matches. A failed package lookup returns "" earlier, at
        // a different log level.
        Logger.debug(TAG, STRINGS[38] + serviceName + STRINGS[37]);
        return "";
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException ex) {
            Logger.warn(TAG, STRINGS[21], ex);
            // Fallback value from the table, returned instead of null when the package is not
            // found.
            return STRINGS[22];
        }
    }

    public static String getDeviceModelName()
    {
        String manufacturer = Build.MANUFACTURER;
        // Assumes Build.MANUFACTURER is non-empty, since charAt(0) throws otherwise. Only a
        // lowercase first letter is changed, for example "google" with model "Pixel 7" gives
        // "Google Pixel 7".
        if (Character.isLowerCase(manufacturer.charAt(0)))
        {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion()
    {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity)
    {
        // isAnnotationPresent finds the annotation only if it is retained at runtime.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void runOnMainThread(AbstractTask r)
    {
        // The task is wrapped in a PostRunnable and runs asynchronously, never inline, even when
        // the caller is already on the main thread.
        Runnable runnable = new PostRunnable(r);
        if (mainHandler != null)
        {
            mainHandler.post(runnable);
        }
        else
        {
            // Without a main looper the task goes to the shared executor, so it does not run on a
            // main thread in that case.
            ExecutorHolder.EXECUTOR
                    .submit(runnable);
        }
    }

    /**
     * Volatile, so a context set by init on one thread is seen by getCacheDir and getFilesDir on
     * others.
     */
    private static volatile Context appContext;

    // Keeps the app's context for the calls that have none.
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static File getCacheDir() {
        // appContext stays null until init runs, and this call then throws NullPointerException.
        return appContext.getCacheDir();
    }

    static File getFilesDir() {
        return appContext.getFilesDir();
    }

    public static File getExternalDataDir()
    {
        // Only builds the path under the external storage root; new File does not create the
        // directory.
        return new File(Environment.getExternalStorageDirectory(), STRINGS[42]);
    }
}
