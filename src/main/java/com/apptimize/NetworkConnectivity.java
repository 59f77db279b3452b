/*
 * Keeps an offline-mode flag, persisted through PreferenceStore and recorded through the
 * EventReporter on each change, and answers whether the app should treat itself as offline. The
 * constructor reads the stored flag, then lets a non-null argument override it.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tracks offline mode and the state of the network connection
 *
 */
public class NetworkConnectivity implements Lifecycle {

    private static final String[] strings = decodeStrings(
            "", "", "", "", "", "", "", "", "");

    private static final String TAG = NetworkConnectivity.class.getSimpleName();

    private final Context appContext;

    private boolean offlineMode = false;

    private SettingsProvider runtime;
    private EventReporter eventReporter;

    // Undoes the XOR mask on the string table
    private static String[] decodeStrings(String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ maskAt(position));
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    private static int maskAt(int position) {
        switch (position % 5) {
            case 0:
                return 39;
            case 1:
                return 109;
            case 2:
                return 97;
            case 3:
                return 105;
            default:
                return 60;
        }
    }

    /**
     * @param context Context which is checked for a connection
     */
    public NetworkConnectivity(Context context, Boolean offlineMode, SettingsProvider runtime) {
        this.appContext = context.getApplicationContext();
        this.runtime = runtime;
        try {
            // If the method lookup fails, a reporter without that binding is built instead, so
            // eventReporter is always set after construction.
            this.eventReporter = new EventReporterBuilder(this)
                    .withMethod(strings[0], NetworkConnectivity.class.getDeclaredMethod("", boolean.class))
                    .build(runtime.getStorage());
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, strings[1], e);
            this.eventReporter = new EventReporterBuilder(this).build(runtime.getStorage());
        }
        // The stored value is read first; a non-null argument then replaces it and is written
        // back.
        this.offlineMode = PreferenceStore.getInstance().getBoolean(context, strings[2], false);
        // Refers to the Boolean parameter, which hides the field, so null keeps the stored value.
        if (offlineMode != null) {
            setOfflineMode(offlineMode);
        }
    }

    @Override
    public synchronized long getTimestamp() {
        // Encodes the flag as 1 for offline and 0 for online.
        return (offlineMode ? 1 : 0);
    }

    /**
     * Returns true when offline mode is on or no active connection is found
     *
     * @return Flag which indicates that the app should treat itself as offline
     */
    public synchronized boolean isNetworkAvailable() {
        // Offline mode returns true without looking at the network at all.
        if (offlineMode) {
            Logger.debug(TAG, strings[7]);
            return true;
        }

        // Without the permission nothing is checked and the method returns false.
        if (PackageManager.PERMISSION_GRANTED ==
                appContext.getApplicationContext().
                        checkCallingOrSelfPermission(strings[5])) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) appContext
                            .getSystemService(strings[6]);
            NetworkInfo activeNetworkInfo =
                    connectivityManager.getActiveNetworkInfo();
            // if no network is available networkInfo will be null
            // otherwise check if we are connected or connecting
            if (null == activeNetworkInfo ||
                    !activeNetworkInfo.isConnectedOrConnecting()) {
                Logger.debug(TAG, strings[8]);
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isOfflineMode() {
        return offlineMode;
    }

    private synchronized void setOfflineFlag(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public synchronized void setOfflineMode(boolean offlineMode) {
        // The flag is set before record, so getTimestamp passes the new value: turning offline
        // mode on records 1.
        this.setOfflineFlag(offlineMode);
        this.eventReporter.record(strings[3], getTimestamp(), offlineMode);
        // Saved under the preference key that the constructor reads at the next start.
        PreferenceStore.getInstance().putBoolean(this.appContext, strings[4], offlineMode);
    }

    /**
     * The lifecycle methods do nothing.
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
}
