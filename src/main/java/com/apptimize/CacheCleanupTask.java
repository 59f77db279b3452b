/*
 * Deletes every file in the helper's cache directory whose name doesn't match the file name that
 * ContextHelper.fileNameFor derives from one of the needed URIs.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleanupTask extends AbstractTask {
    final Set neededUris;
    final ContextHelper helper;

    CacheCleanupTask(ContextHelper helper, Set neededUris) {
        this.helper = helper;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        boolean allowNull = ImageLoader.debugMode;
        Set<String> names = new HashSet<String>();
        for (Object uri : neededUris) {
            names.add(helper.fileNameFor((URI) uri));
            // When ImageLoader.debugMode is set, each loop stops after its first element.
            if (allowNull) break;
        }
        // Permits disk writes on this thread for the deletions; the finally block restores the
        // previous policy.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            for (File file : ContextHelper.resolveDirectory(helper.location).listFiles()) {
                if (!names.contains(file.getName()))
                    file.delete();
                if (allowNull) break;
            }
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }
}
