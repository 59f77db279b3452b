/*
 * fetch only queues a BatchRetryTask, and the load itself happens in processBatch. processBatch
 * tries getCached before the network and always ends with one onImageLoaded call, carrying the
 * bitmap or null. File names come from fileNameFor, so one URI always maps to one file in the
 * "images" cache folder.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * The image fetcher: each image is read from the disk cache, or else fetched over HTTP (unless the SDK is offline)
 * and kept there, and handed to the loader's callback in the background.
 */
class ContextHelper {
    private final ImageCallback callback;
    final Context location;
    final ExecutorService executor;
    private final NetworkConnectivity network;
    private final DiskCache diskCache;

    ContextHelper(ImageCallback callback, Context context, ExecutorService executor, NetworkConnectivity network,
                  DiskCache diskCache) {
        this.callback = callback;
        // The application context is kept rather than the one passed in, so an activity given here
        // is not held.
        this.location = context.getApplicationContext();
        this.executor = executor;
        this.network = network;
        this.diskCache = diskCache;
        // Queued before any fetch can be, so on a single-threaded executor it runs first.
        executor.execute(new ControllerStartTask(this));
    }

    static File resolveDirectory(Context context) {
        return new File(context.getCacheDir(), "images");
    }

    void start() {
        resolveDirectory(location).mkdirs();
    }

    String fileNameFor(URI uri) {
        // A name-based (MD5) UUID of the URI's UTF-8 text, so a given URI always gets the same
        // 36-character file name.
        return UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    // Where the image's bytes are kept on disk.
    File fileFor(URI uri) {
        return new File(resolveDirectory(location), fileNameFor(uri));
    }

    void fetch(URI uri, int generation) {
        executor.execute(new BatchRetryTask(this, uri, generation));
    }

    void processBatch(URI uri, int generation) {
        Bitmap bitmap = getCached(uri);
        // In offline mode a cache miss skips the download and yields a null bitmap.
        if (bitmap == null && !network.isOfflineMode()) {
            try {
                byte[] bytes = download(uri);
                diskCache.put(uri, bytes);
                // decodeByteArray returns null when the bytes are not an image.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                Logger.warn(ImageLoader.TAG, "Can't fetch an image", e);
            }
        }
        // Reached on every path, including a failed download, so the loader hears back for each
        // fetch.
        callback.onImageLoaded(uri, bitmap, generation);
    }

    // The image from the disk cache, or null.
    Bitmap getCached(URI uri) {
        byte[] bytes = diskCache.get(uri);
        File file = fileFor(uri);
        // The file is read only when the disk cache had nothing. A read error is logged and leaves
        // bytes null.
        if (bytes == null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                bytes = StreamUtil.readAll(in);
            } catch (IOException e) {
                Logger.warn(ImageLoader.TAG, "Can't read a cached image", e);
            }
        }
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static byte[] download(URI uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            // Any status other than 200, such as 404, becomes an IOException, which processBatch
            // logs.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return StreamUtil.readAll(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
