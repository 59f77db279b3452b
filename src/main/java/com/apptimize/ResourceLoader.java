/*
 * Performs the SDK's HTTP work and its config fetches. request takes the URL, body and method from
 * a ResponseReader, sends them through HttpURLConnection with 15-second timeouts, rejects any
 * status outside 2xx and lets the reader parse the body. attach stores the core under this
 * object's lock and posts a RetryInitTask to the worker thread. tryInit fetches the app key's
 * config and reports to a ConfigFetchCallback that shares its success flag. configFetched hands a
 * response to onConfig, which applies the engine lists, posts a fetch of the listed URLs and gives
 * the parsed run to the attached core.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's HTTP client and its link to the config server: it runs a reader's request over HttpURLConnection,
 * fetches the config for the app key, and hands a fetched run to the core.
 */
class ResourceLoader {
    static final String TAG = ResourceLoader.class.getSimpleName();
    static final String tag = TAG;
    static final String logTag = TAG;
    static boolean branchFlag;
    static boolean debugEnabled;

    // The keys of a config response's device lists and of the URLs it has fetched.
    private static final String ENGINE = "engine";
    private static final String URLS = "urls";
    private static final int TIMEOUT_MILLIS = 15000;

    final SecureRandom random;
    private final SdkSettings settings;
    private final String appKey;
    private final SettingsProvider settingsProvider;
    private final NetworkConnectivity network;
    /**
     * Written by attach and read in onConfig, both under this object's lock; until attach runs,
     * fetched configs reach no core.
     */
    private ApptimizeCore core;

    ResourceLoader(SdkSettings settings, SecureRandom random, DiskResourceLoader diskResourceLoader, String appKey,
                   SettingsProvider settingsProvider, NetworkConnectivity network) {
        this.settings = settings;
        this.random = random;
        this.appKey = appKey;
        this.settingsProvider = settingsProvider;
        this.network = network;
    }

    // The core that fetched runs go to; the first fetch starts then.
    void attach(ApptimizeCore core) {
        synchronized (this) {
            this.core = core;
        }
        // The task is posted only after the core is stored, so a config it leads to can already
        // find the core.
        settingsProvider.getSettings().post(Threads.WORKER, new RetryInitTask(this, settingsProvider));
    }

    /**
     * Reads the whole stream as UTF-8 text and parses one JSON object; read and parse errors both
     * surface as an unchecked IllegalStateException.
     */
    JSONObject readJson(InputStream in) {
        try {
            return new JSONObject(new String(StreamUtil.readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable JSON", e);
        }
    }

    // Runs the reader's request: its URL, its body when it has one, its method or else the one the body implies.
    private <T> T request(ResponseReader<T> reader, HttpURLConnection[] connectionOut) throws IOException {
        // The connection goes into connectionOut at once, so the caller can hand it to its
        // listener along with the parsed result.
        HttpURLConnection connection = (HttpURLConnection) new URL(reader.first).openConnection();
        connectionOut[0] = connection;
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A null or empty body counts as no body, and then no output stream is opened.
        boolean hasBody = reader.second != null && !reader.second.isEmpty();
        String method = reader.fourth;
        // An explicit, non-empty method wins; otherwise a body means POST and no body means GET,
        // e.g. a body of "{}" with no method is sent as POST.
        connection.setRequestMethod(method != null && !method.isEmpty() ? method : hasBody ? "POST" : "GET");
        if (hasBody) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(reader.second.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Integer division keeps only 200 to 299: 204 passes, while 304 or 404 throw before the
        // body is read.
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " from " + reader.first);
        }
        // The reader parses while the stream is open; the try block closes it whether read returns
        // or throws.
        try (InputStream in = connection.getInputStream()) {
            return reader.read(in);
        }
    }

    // Fetches a URL's text and tells the listener how it went; nothing is sent while offline.
    void fetch(String url, String body, ConnectionListener<String> listener) {
        // Offline, the listener hears onCancel and then onFinish, but neither onSuccess nor
        // onFailure.
        if (network.isOfflineMode()) {
            listener.onCancel();
            listener.onFinish();
            return;
        }
        StreamStringReader reader = new StreamStringReader(this, url, null);
        // The body is set after construction; request sends it only when it is non-empty.
        reader.second = body;
        HttpURLConnection[] connection = new HttpURLConnection[1];
        try {
            listener.onSuccess(request(reader, connection), connection[0]);
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "Can't fetch " + url, e);
            listener.onFailure();
        } finally {
            listener.onFinish();
        }
    }

    // Fetches the app key's config; true once the server answered.
    boolean tryInit() {
        // Without a server URL no callback is created and none is told anything.
        if (settings.serverUrl == null) {
            Logger.warn(TAG, "No server to fetch the config from");
            return false;
        }
        // The callback receives this flag; the method returns whatever it holds at the end, false
        // unless the callback set it.
        AtomicBoolean success = new AtomicBoolean(false);
        ResponseCallback<JSONObject> callback = new ConfigFetchCallback(this, success, appKey);
        // Offline, only onCancel is called, and the flag is returned as the callback left it.
        if (network.isOfflineMode()) {
            callback.onCancel();
            return success.get();
        }
        HttpURLConnection[] connection = new HttpURLConnection[1];
        try {
            // onResponse gets the parsed JSON and its connection before onSuccess; if either
            // throws, onError runs, possibly after onResponse already did.
            callback.onResponse(request(new JsonRequest(this, settings.serverUrl, appKey), connection), connection[0]);
            callback.onSuccess();
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "The config fetch failed", e);
            callback.onError();
        }
        return success.get();
    }

    // Fetches the config again, away from the caller's thread.
    void requestUpdate() {
        // Posts the same RetryInitTask as attach, leaving the stored core as it is.
        settingsProvider.getSettings().post(Threads.WORKER, new RetryInitTask(this, settingsProvider));
    }

    static void configFetched(ResourceLoader host, JSONObject response, HttpURLConnection connection, String urlsHash) {
        // Only the response is passed on to onConfig.
        host.onConfig(response);
    }

    private void onConfig(JSONObject response) {
        JSONObject engine = response.optJSONObject(ENGINE);
        // The engine lists are applied only when the response has an engine object and callGuard
        // is set.
        if (engine != null && Apptimize.callGuard != null) {
            Apptimize.callGuard.applyServerLists(engine);
        }
        JSONArray urls = response.optJSONArray(URLS);
        if (urls != null) {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < urls.length(); i++) {
                list.add(urls.optString(i));
            }
            // The list's hashCode, as text, goes with the URLs to FetchUrlsTask on the worker
            // thread; equal lists give equal hashes.
            settingsProvider.getSettings().post(Threads.WORKER,
                    new FetchUrlsTask(list, this, String.valueOf(list.hashCode())));
        }
        ApptimizeCore target;
        // The core is read under the lock attach writes it with, then used outside the lock, so
        // applying the run holds no lock.
        synchronized (this) {
            target = core;
        }
        // Before attach there is no core: the engine lists and URL fetch above still happen, but
        // the run itself is dropped.
        if (target == null) {
            return;
        }
        try {
            // The run is parsed from the whole response and applied for this app key and the
            // core's current user id.
            target.applyRunWithTask(ExperimentRun.fromJson(response, settingsProvider), appKey, target.getUserId(),
                    null);
        } catch (JSONException e) {
            // A response that can't become a run is logged and reported as a JSON error; the
            // engine lists and URL fetch above are not undone.
            Logger.warn(TAG, "Unreadable config", e);
            settingsProvider.getContext().report(EventType.JSON_ERROR, e);
        }
    }

    /**
     * These outcome hooks only log and change no state.
     */
    void onFetchError() {
        Logger.warn(TAG, "The config could not be fetched");
    }

    void onFetchSucceeded() {
        Logger.info(TAG, "The config was fetched");
    }

    void onFetchCancelled() {
        Logger.info(TAG, "No config fetch while offline");
    }

    void onInitFailed() {
        Logger.warn(TAG, "Working from the stored config until the next fetch");
    }

    void finishInit() {
        Logger.verbose(TAG, "Config fetch done");
    }
}
