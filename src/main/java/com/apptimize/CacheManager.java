/*
 * Decides whether this device gets per-device diagnostic logging and which device-list events to
 * report, using small cache files, stored preference sets of device IDs and server-supplied lists.
 * The constructor does all startup work: it finds the process name, reads the process and
 * alternate cache entries and a local key file, and from these sets cachedKey, excluded,
 * overridden and enabled. Later, log prefixes and forwards messages only while enabled,
 * applyServerLists can switch logging on from the server's list, and reportTo posts the gathered
 * events. Getters, setters, writeCache and clearCache share the instance lock.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();

    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    // Reverses the XOR applied to each character of the string table.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            // The mask cycles with the character's position modulo 5, so in a seven-character
            // value positions 5 and 6 reuse the masks of positions 0 and 1.
            switch (n % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 80;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Final and set only in the constructor, so later list updates from applyServerLists never
     * change it for this instance.
     */
    private final boolean excluded;
    private final Context context;
    private final boolean debug;
    private final File cacheFile;
    private boolean enabled;
    private boolean overridden;

    private String processName = "";

    /**
     * Stays null unless a startup check in the constructor finds a reason to record this device;
     * reportTo sends it when non-empty.
     */
    private String cachedKey = null;
    /**
     * Package-visible and cleared by reportTo once its event is posted.
     */
    CacheEntry cacheInfo = null;
    CacheEntry fallbackCacheInfo = null;

    public CacheManager(
            Context context,
            SettingsProvider settingsProvider,
            boolean multiProcess,
            boolean debug) {

        // Every early return below must still assign the final fields excluded and cacheFile,
        // which is why each branch repeats the assignments.
        enabled = false;
        overridden = false;

        this.context = context.getApplicationContext();

        this.debug = debug;
        // Unless debug or multiProcess is set, startup stops here with logging off and no cache or
        // preference reads.
        if (! this.debug) {
            if (! multiProcess) {
                excluded = false;
                cachedKey = null;
                overridden = false;
                enabled = false;

                cacheFile = new File(this.context.getCacheDir(), getCacheFileName());
                return;
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            excluded = false;
            cachedKey = null;
            overridden = false;
            enabled = false;

            cacheFile = new File(this.context.getCacheDir(), getCacheFileName());
            Apptimize.logMessage(strings[15]);
            return;
        }

        // Find the name of the current process.
        if (multiProcess) {
            // Any failure leaves processName empty, so the name helpers fall back to their
            // process-independent names.
            try {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo processInfo :
                        ((ActivityManager)context.getSystemService(strings[25])).getRunningAppProcesses())
                {
                    if (processInfo.pid == pid) {
                        this.processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        }

        // Grab cacheInfo.
        cacheInfo = CacheFiles.readCacheFile(context, settingsProvider, getProcessFileName());
        // processName must be resolved before this point, because getProcessFileName,
        // getAltFileName and getCacheFileName all branch on it.
        if (cacheInfo != null) {
            Logger.verbose(TAG, strings[20] + cacheInfo.date().getTime() + " " + cacheInfo.date() + strings[17] + cacheInfo.data());
        }

        // Grab fallbackCacheInfo.
        fallbackCacheInfo = CacheFiles.readAltCacheFile(context, settingsProvider, getAltFileName());
        if (fallbackCacheInfo != null) {
            Logger.verbose(TAG, strings[19] + fallbackCacheInfo.date().getTime() + " " + fallbackCacheInfo.date());
        }

        // Allow disk reads in strict mode while the cache file is read.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), getCacheFileName());

            // Reads a single token from the local cache file; null means the file is absent, empty
            // or unreadable.
            this.cachedKey = readCachedFile();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // Save cachedKey to deviceLists if we have one.
        if (cachedKey != null) {
            saveDeviceList();
            // Deleting the file after recording the device means the next startup does not find
            // the same key again.
            cacheFile.delete();
        }

        if (cacheInfo != null && cacheInfo.data() != null && cacheInfo.data().length() > 0) {
            String splitData[] = cacheInfo.data().split("");
            if (splitData.length > 0 && splitData[0].equals(strings[16])) {
                cachedKey = strings[22];
                saveDeviceList();
            }
        }

        if (cachedKey == null && cacheInfo != null && fallbackCacheInfo != null) {
            // Chosen only if no key was found yet: the entry counts when its time is less than one
            // minute after the fallback's, e.g. 1,000,000 ms against 950,000 + 60,000 = 1,010,000
            // qualifies.
            if (cacheInfo.date().getTime() < fallbackCacheInfo.date().getTime() + 1000 * 60) {
                cachedKey = strings[23];
                saveDeviceList();
            }
        }

        Set<String> excluded_devices = loadSet(strings[21]);
        this.excluded = excluded_devices.contains(ObjectUtil.getDeviceId());

        Logger.verbose(TAG, strings[18] + excluded + strings[24] + excluded_devices);

        Set<String> overridden_devices = loadSet(strings[14]);
        overridden = overridden_devices.contains(ObjectUtil.getDeviceId());
        // enabled starts equal to overridden, so only stored overrides turn logging on at startup.
        enabled = overridden;
    }

    public synchronized boolean getEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false without logging when disabled. A level that matches no case logs nothing yet
     * still returns true.
     */
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (! getEnabled()) {
            return false;
        }

        // Overridden devices get a prefix carrying their device ID; otherwise the prefix depends
        // on debug.
        message = (overridden ? strings[33]+ ObjectUtil.getDeviceId() + strings[36]: debug ? strings[35] : strings[34]) + message;

        switch (level) {
            case DEBUG:
                Logger.debug(tag, message);
                break;
            case ERROR:
                Logger.error(tag, message);
                break;
            case WARNING:
                Logger.warn(tag, message);
                break;
            case INFO:
                Logger.info(tag, message);
                break;
            case VERBOSE:
                Logger.verbose(tag, message);
                break;
        }

        return true;
    }

    public synchronized boolean writeCache(String value) {
        // Allow disk writes in strict mode while the cache file is written.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream outputStream = null;
            try {
                // Opened without append, so each write replaces the previous contents.
                outputStream = new FileOutputStream(cacheFile);
                // An unsupported charset name throws UnsupportedEncodingException, an IOException,
                // so it also yields false.
                byte[] data = value.getBytes(strings[0]);
                outputStream.write(data, 0, data.length);
                outputStream.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // A failed close overrides the earlier true result, so the caller sees
                        // false even though the bytes were written.
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Not synchronized; the constructor calls it before other threads can reach the instance.
     */
    public String readCachedFile() {
        if (! cacheFile.exists()) {
            return null;
        }
        Scanner scanner = null;
        try {
            scanner = new Scanner(cacheFile, strings[30]);
            // Returns only the first token before the delimiter; an empty file makes next() throw,
            // which the catch turns into null.
            return scanner.useDelimiter(strings[29]).next();
        } catch (Exception e) {
            Logger.verbose(TAG, strings[28] + e);
            return null;
        } finally {
            if (scanner != null) scanner.close();
        }
    }

    /**
     * Loads the set, adds this device's ID and stores the result as a JSON array; adding an ID
     * already present leaves the set unchanged.
     */
    private void saveDeviceList() {
        String deviceId = ObjectUtil.getDeviceId();
        Logger.info(TAG, strings[37] + cachedKey);
        Set<String> deviceSet = loadSet(strings[39]);
        deviceSet.add(deviceId);
        storeValue(strings[38], new JSONArray(deviceSet).toString());
    }

    public synchronized void clearCache() {
        // Allow disk writes in strict mode while the cache file is deleted.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized boolean canSend() {
        // Sending is allowed only when the device is neither excluded nor has logging enabled.
        return !excluded && !enabled;
    }

    /**
     * Returns an empty set when the key has no stored value. On malformed JSON it logs and returns
     * only the elements added before the failure.
     */
    private synchronized Set<String> loadSet(String key) {
        Set<String> targetSet = new HashSet<String>();
        String jsonString = PreferenceStore.getInstance().getString(context, key, null);

        if (jsonString != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i=0; i < jsonArray.length(); i++) {
                    targetSet.add( jsonArray.getString(i) );
                }
            } catch (JSONException e) {
                Logger.error(TAG, strings[27], e);
            }
        }
        return targetSet;
    }

    private synchronized void storeValue(String key, String value) {
        PreferenceStore.getInstance().putString(context, key, value);
    }

    /**
     * Unlike loadSet, a bad element is skipped on its own and reading continues; a missing or
     * non-array entry gives an empty set.
     */
    private static Set<String> readSet(JSONObject engineConfig, String name) {
        Set<String> results = new HashSet<String>();
        JSONArray array = engineConfig.optJSONArray(name);
        if (array != null) {
            for (int i=0; i<array.length(); i++) {
                try {
                    results.add(array.getString(i));
                } catch (JSONException ex) {
                    Logger.error(TAG, strings[26], ex);
                }
            }
        }
        return results;
    }

    /**
     * The finally block makes the enable check run even if reading or storing the excluded list
     * throws.
     */
    public void applyServerLists(JSONObject engineConfig) {
        Set<String> enabledList = readSet(engineConfig, strings[11]);
        try {
            Set<String> excludedList = readSet(engineConfig, strings[13]);
            storeValue(strings[12], new JSONArray(excludedList).toString());
        } finally {
            if (enabledList.contains(ObjectUtil.getDeviceId())) {
                boolean alreadyEnabled;
                // Reading and setting enabled under the lock lets onLoggingEnabled fire only on a
                // false-to-true change, and it is called outside the lock.
                synchronized (this) {
                    alreadyEnabled = enabled;
                    enabled = true;
                    overridden = true;
                }
                if (!alreadyEnabled) Apptimize.onLoggingEnabled();
            }
        }
    }

    private String getCacheFileName() {
        if (processName.equals("")) {
            // With no process name one shared file name per device is used; otherwise the process
            // name is included so processes do not share a file.
            return strings[5] + ObjectUtil.getDeviceId();
        } else {
            return strings[6] + processName + "" + ObjectUtil.getDeviceId();
        }
    }

    private String getProcessFileName() {
        if (processName.equals("")) {
            return strings[8];
        } else {
            return strings[7] + processName;
        }
    }

    private String getDefaultFileName() {
        return strings[4];
    }

    private String getAltFileName() {
        if (processName.equals("")) {
            return strings[32];
        } else {
            return strings[31] + processName;
        }
    }

    public String getCachePath(Context context) {
        File cacheBase = CacheFiles.getFile(context, getProcessFileName());
        return cacheBase.getAbsolutePath();
    }

    public String getDefaultPath(Context context) {
        // Devices with runtime permissions use the external data directory; others use the
        // CacheFiles location.
        boolean hasRuntimePermissions = Config.hasRuntimePermissions;
        File file;
        if (hasRuntimePermissions) {
            file = new File(MainThreadPoster.getExternalDataDir(), getDefaultFileName());
        } else {
            file = CacheFiles.getFile(context, getDefaultFileName());
        }
        return file.getAbsolutePath();
    }

    public void reportTo(SettingsProvider settingsProvider) {
        // cacheInfo is cleared after posting, so CACHE_INFO is sent at most once per instance; its
        // payload is empty when the entry has no data.
        if (cacheInfo != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            if (cacheInfo.data() != null && cacheInfo.data().length() > 0) {
                map.put(strings[10], cacheInfo.data());
            }
            settingsProvider.getContext().postEvent(EventType.CACHE_INFO, map);
            cacheInfo = null;
        }

        // cachedKey is never cleared, so every call with a non-empty key reposts DEVICE_LISTED,
        // and the early return keeps the payload-free excluded event from being posted as well.
        if ((cachedKey != null) && (cachedKey.length() != 0)) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(strings[9], cachedKey);
            settingsProvider.getContext().postEvent(EventType.DEVICE_LISTED, map);

            return;
        }

        if (excluded) {
            settingsProvider.getContext().postEvent(EventType.DEVICE_LISTED);
        }
    }

    /**
     * Scans the CacheFiles directory and passes each file matching any of three name prefixes to
     * CacheFiles.readCacheFile; a null or empty listing does nothing.
     */
    public static void deleteOldCaches(Context context, SettingsProvider settingsProvider) {
        // List files in cache directory
        File[] cacheFiles = CacheFiles.getDirectory(context).listFiles();
        if (cacheFiles != null && cacheFiles.length > 0) {
            for (File f : cacheFiles) {
                if (f.getName().startsWith(strings[2]) || f.getName().startsWith(strings[1]) || f.getName().startsWith(strings[3])) {
                    CacheFiles.readCacheFile(context, settingsProvider, f.getName());
                }
            }
        }
    }
}
