/*
 * Keeps image bytes in a memory map keyed by URI and also writes each one to the file the loader's
 * fetcher names for that URI. get and remove touch only the memory map. reset empties the map,
 * then queues a CacheCleanupTask on the fetcher's executor.
 */
package com.apptimize;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The loader's image bytes: written to the fetcher's files as they arrive and held until the image is decoded;
 * when a batch is done, the files of images no longer in use are dropped.
 */
class DiskCache {
    private final ImageLoader loader;
    private final Map<URI, byte[]> held = new HashMap<URI, byte[]>();

    DiskCache(ImageLoader loader) {
        this.loader = loader;
    }

    synchronized void put(URI uri, byte[] bytes) {
        held.put(uri, bytes);
        // A failed write is only logged; the bytes stay held in memory either way.
        try (FileOutputStream out = new FileOutputStream(loader.imageFetcher.fileFor(uri))) {
            out.write(bytes);
        } catch (IOException e) {
            Logger.warn(ImageLoader.TAG, "Can't store an image", e);
        }
    }

    synchronized byte[] get(URI uri) {
        return held.get(uri);
    }

    synchronized void remove(URI uri) {
        held.remove(uri);
    }

    // The batch is done: only the images the loader holds keep their files.
    void reset() {
        synchronized (this) {
            held.clear();
        }
        ContextHelper helper = loader.imageFetcher;
        synchronized (loader) {
            // The drawable cache's key set is copied while the loader's lock is held, so the task
            // gets a fixed set rather than a live view.
            helper.executor.execute(new CacheCleanupTask(helper, new HashSet<URI>(loader.drawableCache.keySet())));
        }
    }
}
