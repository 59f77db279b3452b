/*
 * Finds the SDK's marker files in a folder of the app's cache directory and reads each one into a
 * CacheEntry. The entry takes the file's last-modified time as its date and the file's text as its
 * data. readCacheFile removes the file after reading it, and readAltCacheFile leaves it in place.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;

/**
 * The SDK's marker files in the app's cache directory.
 */
final class CacheFiles {
    private static final String DIRECTORY = "apptimize";

    private CacheFiles() {
    }

    static File getDirectory(Context context) {
        File directory = new File(context.getCacheDir(), DIRECTORY);
        // mkdirs runs only when the folder is absent. If it fails, a warning is logged but the
        // path is still returned, so later reads find no file and return null.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Logger.warn(DIRECTORY, "Can't make " + directory);
        }
        return directory;
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    // Reads a marker file and removes it, so that it is read once.
    static CacheEntry readCacheFile(Context context, SettingsProvider settingsProvider, String name) {
        CacheEntry entry = readAltCacheFile(context, settingsProvider, name);
        // A failed delete is only logged and the entry is still returned, so the same marker may
        // be read again on a later run.
        if (entry != null && !getFile(context, name).delete()) {
            settingsProvider.getContext().logMessage("Can't remove the marker " + name);
        }
        return entry;
    }

    // Reads a marker file and leaves it; null when there is none.
    static CacheEntry readAltCacheFile(Context context, SettingsProvider settingsProvider, String name) {
        File file = getFile(context, name);
        if (!file.isFile()) {
            return null;
        }
        return new CacheEntry(new Date(file.lastModified()), ObjectUtil.readString(file));
    }
}
