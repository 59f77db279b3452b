/*
 * Turns experiment variables into image URIs through per-name converters that feed a BatchTracker,
 * fetches the URIs not already held, and keeps each loaded image as a BitmapDrawable in
 * drawableCache with a weak reverse map. Each fetch starts a new generation: it clears the pending
 * URIs and callbacks, sends each URI by scheme to the LoadListener, to the ContextHelper fetcher
 * or nowhere, and stores the caller's callback under that generation. Results arrive through
 * loadBitmap or onDataReceived, each carrying the generation that asked for them. When the current
 * generation has nothing pending, notifyIfDone enqueues a CallbackDispatchTask and resets the disk
 * cache, while results for older generations are stored but dispatch nothing.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves image URIs from variables, fetches them and keeps the resulting drawables.
 */

public class ImageLoader implements ResultHandler, Lifecycle {

    /**
     * Decoded once at class load and read by index everywhere below, so the order of the arguments
     * must not change.
     */
    private static final String[] strings = decodeStrings(
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "");

    static final String TAG = ImageLoader.class.getSimpleName();
    /**
     * Names from DefaultNameSet, wrapped so isSupportedScheme callers cannot alter them; the
     * constructor also registers a converter under each name.
     */
    private static final Set<String> supportedSchemes =
            Collections.unmodifiableSet(new DefaultNameSet());

    /**
     * Static, so shared by every instance; when true, several loops stop after one item and early
     * returns are skipped, letting control fall through to the later branches.
     */
    public static boolean debugMode = false;
    public static boolean isSupportedScheme(String scheme) {
        return supportedSchemes.contains(scheme);
    }

    final SettingsProvider runtime;


    final ContextHelper imageFetcher;

    /**
     * Cache of loaded drawables by URI
     */
    Map<URI, Drawable> drawableCache;
    /**
     * Weak keys, so an entry here lasts only while the drawable is strongly held elsewhere, such
     * as in drawableCache.
     */
    Map<Drawable, URI> uriByDrawable;
    /**
     * URIs of the current generation still awaiting a result; notifyIfDone dispatches once this is
     * empty.
     */
    private Set<URI> pendingUris;


    final DiskCache diskCache;

    /**
     * Generation in which each URI was handed to the listener; onDataReceived uses it to tag the
     * result, and it is not cleared between fetches.
     */
    private Map<URI, Integer> requestIds;
    /**
     * Generation to callbacks; fetch clears it, so only the latest generation's callback is ever
     * held.
     */
    Map<Integer, List<AbstractTask>> callbacksById;
    /**
     * Incremented by each fetch; results tagged with an older value are stored but never trigger a
     * dispatch.
     */
    private int generation;



    LoadListener listener;

    EventReporter eventReporter;
    SyncScheduler syncScheduler;


    private final Context appContext;
    private final ActivityDispatcher taskQueue;

    /**
     * Converter per supported name; resolveUris looks one up by a modification's key.
     */
    private Map<String, Converter<?, ?>> typeHandlers;
    private BatchTracker batchTracker;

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

    /**
     * The key repeats every five positions, so position 7 uses the same value as position 2.
     */
    private static int maskAt(int position) {
        switch (position % 5) {
            case 0:
                return 78;
            case 1:
                return 99;
            case 2:
                return 31;
            case 3:
                return 117;
            default:
                return 126;
        }
    }

    public ImageLoader(Context context, ActivityDispatcher taskQueue, ExecutorService async,
                       NetworkConnectivity networkConnectivity, SettingsProvider runtime) {
        // Captured first because the end of the constructor may change the static debugMode.
        boolean wasDebugMode = debugMode;
        drawableCache = new HashMap<URI, Drawable>();
        uriByDrawable = new WeakHashMap<Drawable, URI>();
        pendingUris = new HashSet<URI>();
        requestIds = new HashMap<URI, Integer>();
        callbacksById = new ConcurrentHashMap<Integer, List<AbstractTask>>();
        diskCache = new DiskCache(this);
        this.generation = 0;
        this.appContext = context.getApplicationContext();
        this.taskQueue = taskQueue;
        this.runtime = runtime;
        try {
            // If either method lookup fails, the warning is logged and any field not yet assigned
            // stays null.
            this.eventReporter = new EventReporterBuilder(this)
                    .withMethod(strings[7], ImageLoader.class.getDeclaredMethod("", String.class))
                    .build(runtime.getStorage());
            this.syncScheduler = new SyncSchedulerBuilder(this)
                    .withMethod(strings[8], ImageLoader.class.getDeclaredMethod("", String.class))
                    .build(runtime.getStorage());
        } catch (NoSuchMethodException e) {
            Logger.warn(TAG, strings[9], e);
        }
        // The fetcher shares this loader's diskCache, which putBitmap and notifyIfDone also
        // modify.
        this.imageFetcher = new ContextHelper(new ImageCallback(this), context, async, networkConnectivity, diskCache);
        this.batchTracker = new BatchTracker(this);

        this.typeHandlers = new HashMap<String, Converter<?, ?>>();
        // All converters are built from the same batchTracker; with debugMode set on entry only
        // the first name is registered.
        for (String scheme : supportedSchemes) {
            this.typeHandlers.put(scheme, ImageJsonType.converterFor(batchTracker));
            if (wasDebugMode) {
                break;
            }
        }
        // When AbstractTask.debugMode is set, the static flag ends up the opposite of its value on
        // entry.
        if (!AbstractTask.debugMode) {
            return;
        }
        debugMode = !wasDebugMode;
    }

    // Bound by name through the reporter builders
    private void evictUri(String source) {
        // An unparseable source is logged and nothing is removed.
        URI uri = null;
        try {
            uri = new URI(source);
        } catch (URISyntaxException e) {
            Logger.info(TAG, strings[0], e);
        }
        if (uri != null) {
            diskCache.remove(uri);
        }
    }

    // Bound by name through the reporter builders
    private void refetchUri(String source) {
        // Storage access is checked before any parsing or fetching.
        runtime.getStorage().checkAccess();
        URI uri = null;
        try {
            uri = new URI(source);
        } catch (URISyntaxException e) {
            Logger.info(TAG, strings[24], e);
        }
        if (uri != null) {
            List<URI> uris = new LinkedList<URI>();
            uris.add(uri);
            // Because fetch starts a new generation, callbacks still waiting from an earlier
            // unfinished load are cleared.
            fetch(uris, new NoOpTask());
        }
    }

    public Resources getResources() {
        return this.appContext.getResources();
    }

    public DrawableStore newRequest() {
        return new DrawableUriResolver(this);
    }

    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Passes the value to the converter if it has the converter's type
     */
    private static <S, T> void applyValue(Converter<S, T> converter, Object value) throws JSONException {
        // When the value has the converter's JSON type and debugMode is false it is deserialized
        // and the method returns; in every other case a JSONException carrying the value is
        // thrown.
        if(converter.getJsonType().isInstance(value)) {
            converter.deserialize(converter.getJsonType().cast(value));
            if (!debugMode) {
                return;
            }
        }
        throw new JSONException(strings[10] + value);
    }

    /**
     * Resets batchTracker before the converters run and returns takeUris afterwards.
     */
    private synchronized List<URI> resolveUris(List<ExperimentInfo> variables) {
        List<ChangeEntry> rawRequests = ExperimentInfo.collectChanges(variables);
        batchTracker.reset();
        try {
            for (ChangeEntry request : rawRequests) {
                if (request instanceof Modification) {
                    Modification bindingRequest = (Modification) request;
                    if (typeHandlers.containsKey(bindingRequest.getKey())) {
                        applyValue(typeHandlers.get(bindingRequest.getKey()), bindingRequest.getValue());
                    }
                }
                if (debugMode) {
                    break;
                }
            }
        } catch (JSONException e) {
            Logger.info(TAG, strings[12], e);
        } catch (BindingException e) {
            Logger.info(TAG, strings[13], e);
        }
        return batchTracker.takeUris();
    }

    /**
     * With no URIs the callback runs at once on the caller's thread and no generation is started.
     */
    public void load(List<ExperimentInfo> variables, AbstractTask callback) {
        List<URI> uris = resolveUris(variables);
        if (uris.isEmpty()) {
            callback.run();
            if (!debugMode) {
                return;
            }
        }
        fetch(uris, callback);
    }

    private synchronized void fetch(List<URI> uris, final AbstractTask callback) {
        // Clearing here drops everything the previous generation was waiting on, including its
        // callback.
        generation++;
        pendingUris.clear();
        callbacksById.clear();

        for (URI uri : uris) {
            // Already cached URIs are not pending, so a list of only cached URIs dispatches right
            // away.
            if (drawableCache.containsKey(uri) && !debugMode) {
                continue;
            }
            Logger.verbose(TAG, strings[4] + uri);
            pendingUris.add(uri);
            String scheme = uri.getScheme();
            handled: {
                // Listener branch: without a listener the URI is dropped; otherwise its generation
                // is recorded so onDataReceived can tag the reply.
                if (scheme.equals(strings[2])) {
                    if (listener == null) {
                        pendingUris.remove(uri);
                        break handled;
                    }
                    requestIds.put(uri, generation);
                    listener.requestImage(uri);
                    if (!debugMode) {
                        break handled;
                    }
                }
                // Both names go to the fetcher together with the generation, which comes back
                // through loadBitmap.
                if (scheme.equals(strings[3]) ||
                        scheme.equals(strings[6])) {
                    imageFetcher.fetch(uri, generation);
                    if (!debugMode) {
                        break handled;
                    }
                }
                // This scheme is accepted but never loaded, so it leaves the pending set without a
                // warning.
                if (scheme.equals(strings[1])) {
                    pendingUris.remove(uri);
                    if (!debugMode) {
                        break handled;
                    }
                }
                // Any other scheme is logged and removed so it cannot block the dispatch.
                Logger.warn(TAG, strings[5] + uri);
                pendingUris.remove(uri);
            }
            if (debugMode) {
                break;
            }
        }

        // Stored before notifyIfDone, which may enqueue the dispatch immediately when nothing is
        // pending.
        callbacksById.put(generation, new ArrayList<AbstractTask>());
        callbacksById.get(generation).add(callback);
        notifyIfDone(generation);
    }

    /**
     * Dispatches the callbacks once the current generation has no pending URIs
     */
    private synchronized void notifyIfDone(int generation) {
        // A stale result, e.g. generation 2 arriving after fetch moved to 3, returns here although
        // putBitmap already stored its drawable.
        if (generation != this.generation ) {
            return;
        }

        if (pendingUris.isEmpty()) {
            this.taskQueue.enqueue(new CallbackDispatchTask(this, generation));

            // The disk cache is reset only when the current generation completes.
            diskCache.reset();
        }
    }

    private synchronized void putBitmap(URI uri, Bitmap bitmap) {
        // Removes the URI from diskCache and pendingUris; the drawable uses the application's
        // resources.
        BitmapDrawable d = new BitmapDrawable(appContext.getResources(), bitmap);
        diskCache.remove(uri);
        drawableCache.put(uri, d);
        uriByDrawable.put(d, uri);
        pendingUris.remove(uri);
    }

    /**
     * Stores the bitmap and runs the callbacks if it was the last pending request
     * @param uri Identifier for the async request that loaded
     * @param bitmap The loaded bitmap
     */
    final synchronized void loadBitmap(URI uri, Bitmap bitmap, int generation) {
        // Example: generation 3 fetched two URIs; the first call leaves one pending, and the
        // second empties the set and triggers the dispatch.
        Logger.info(TAG, strings[23] + uri);
        putBitmap(uri, bitmap);
        notifyIfDone(generation);
    }

    /**
     * Checks the expected prefix and decodes the remainder
     *
     * @param in The encoded text
     * @return The decoded bytes
     */
    private byte[] decodePayload(String in) throws IOException {
        // Throws IOException if the prefix is missing; otherwise BlobDecoder decodes the text
        // after the first strings[22].length() characters.
        if (!in.startsWith(strings[20])) {
            throw new IOException(strings[21] + in);
        }
        return BlobDecoder.decode(in.substring(strings[22].length()));
    }

    public void onDataReceived(JSONObject data) {
        try {
            // Bytes are decoded, the bitmap is built and the URI is parsed before anything is
            // stored, so any failure stores nothing.
            byte[] imageBytes = decodePayload(data.getString(strings[14]));
            Bitmap b = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            URI u = new URI(data.getString(strings[19]));
            // The bytes go to diskCache first; for a requested URI, putBitmap then removes that
            // entry again.
            diskCache.put(u, imageBytes);
            // Only URIs that were handed to the listener are loaded; any other URI is logged and
            // its bytes stay in diskCache.
            if (requestIds.containsKey(u)) {
                loadBitmap(u, b, requestIds.get(u));
                if (!debugMode) {
                    return;
                }
            }
            Logger.info(TAG, strings[16] + u);
        } catch (JSONException e){
            Logger.error(TAG, strings[17], e);
        } catch (IOException e) {
            Logger.error(TAG, strings[15], e);
        } catch (URISyntaxException e) {
            Logger.error(TAG, strings[18], e);
        }
    }

    /**
     * Starts the fetch of the uris in the payload, and calls the callback when done.
     * @param payload All the data to begin fetching
     */
    @Override
    public void onRemoved(Payload payload, AbstractTask callback) {
        // Delegates to load, so the callback runs once every resolved URI has loaded or been
        // dropped.
        load(payload.getVisualChanges(), callback);
    }

    @Override
    public void onAdded(Payload payload, AbstractTask callback) {
        // Takes bitmaps only from the fetcher's cache, without fetching; when one is missing the
        // warning is logged and the loop stops, leaving later URIs unstored.
        for (URI uri : resolveUris(payload.getVisualChanges())) {
            Bitmap b = imageFetcher.getCached(uri);
            if (b == null) {
                Logger.warn(TAG, String.format(strings[11], uri));
                if (!debugMode) {
                    break;
                }
            }
            putBitmap(uri, b);
            if (debugMode) {
                break;
            }
        }

        // Runs synchronously whether or not every image was found.
        callback.run();
    }

    /**
     * True only when every resolved URI is in drawableCache, so an empty list gives true; it also
     * resets batchTracker through resolveUris.
     */
    public synchronized boolean isCached(List<ExperimentInfo> variables) {
        List<URI> uris = resolveUris(variables);
        for (URI uri : uris) {
            if (!drawableCache.containsKey(uri)) {
                return false;
            }
            if (debugMode) {
                break;
            }
        }
        return true;
    }

    /**
     * The lifecycle methods do nothing and getTimestamp returns 0.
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

    @Override
    public long getTimestamp() {
        return 0;
    }

}
