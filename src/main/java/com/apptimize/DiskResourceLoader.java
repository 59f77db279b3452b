/*
 * Holds the two directories passed in by the caller; it creates nothing and checks nothing on
 * disk.
 */
package com.apptimize;

import java.io.File;

/**
 * Where the SDK's downloads are kept on disk: the app's cache and files directories.
 */
final class DiskResourceLoader {
    final File cacheDir;
    final File filesDir;

    DiskResourceLoader(File cacheDir, File filesDir) {
        this.cacheDir = cacheDir;
        this.filesDir = filesDir;
    }
}
