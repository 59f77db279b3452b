/*
 * Posts upload work to the serial thread through the settings' post, either at once or coalesced
 * so that many requests leave one task pending. Each run checks that the host isn't stopped, has
 * an attached core and enabled storage, isn't offline and may send. It then runs a flush task and
 * calls the core's uploadEvents. upload builds one JSON body from the session, results,
 * attributes, flags, metrics, events and enrolled ids, and POSTs it.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the core's results and stored events to the SDK's server, on the SDK's serial thread.
 */
class EnvHost {
    private static final String TAG = EnvHost.class.getSimpleName();

    private final String uploadUrl;
    private final SettingsProvider settingsProvider;
    final EventSender flusher;
    private ApptimizeCore core;
    /**
     * True while a coalesced task is posted and hasn't started yet; guarded by this object's lock.
     */
    private boolean scheduled;
    /**
     * Only stop sets it and nothing here clears it; runs and uploads check it before doing any
     * work.
     */
    private volatile boolean stopped;

    EnvHost(String uploadUrl, SettingsProvider settingsProvider, EventSender flusher) {
        this.uploadUrl = uploadUrl;
        this.settingsProvider = settingsProvider;
        this.flusher = flusher;
    }

    synchronized void attach(ApptimizeCore core) {
        this.core = core;
    }

    // Uploads now.
    void triggerUpload() {
        // Unlike scheduleUpload, this leaves the scheduled flag alone, so a coalesced run may be
        // waiting as well.
        settingsProvider.getSettings().post(Threads.SERIAL, new UploadTask(this));
    }

    // Uploads next on the serial thread, once for all the changes made until then.
    synchronized void scheduleUpload() {
        if (!scheduled) {
            scheduled = true;
            settingsProvider.getSettings().post(Threads.SERIAL, new UploadTask(this));
        }
    }

    void stop() {
        stopped = true;
    }

    private void runUpload() {
        ApptimizeCore target;
        synchronized (this) {
            // Cleared before the checks, so a scheduleUpload call made during this run posts a
            // fresh task instead of being dropped.
            scheduled = false;
            target = core;
        }
        if (stopped || target == null || !settingsProvider.getStorage().isEnabled()) {
            return;
        }
        // && binds tighter than ||, so either an offline network or a guard refusing to send skips
        // the run; a missing network or guard allows it.
        if (Apptimize.network != null && Apptimize.network.isOfflineMode()
                || Apptimize.callGuard != null && !Apptimize.callGuard.canSend()) {
            Logger.debug(TAG, "Nothing is sent while offline or turned off on this device");
            return;
        }
        new FlushIfEnabledTask(this, settingsProvider).run();
        try {
            target.uploadEvents();
        } finally {
            // The finally block means a throw from uploadEvents can't skip the release.
            flusher.releaseFlush();
        }
    }

    // Posts the results; the connection of a successful upload, else null.
    HttpURLConnection upload(List<QueuedEvent> events, StoredState session, ServerConfig state,
                             Map<String, Object> attributes, Map<String, Object> flags, long flagsRevision,
                             List<QueuedEvent> batch, ExperimentSnapshot snapshot) {
        if (uploadUrl == null || stopped) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("session", session.toJson());
            body.put("results", state.toJson());
            body.put("attributes", new JSONObject(attributes));
            body.put("flags", new JSONObject(flags));
            body.put("flagsRevision", flagsRevision);
            body.put("metrics", toJson(events));
            body.put("events", toJson(batch));
            // With no snapshot the enrolled list is sent as an empty array rather than left out.
            body.put("enrolled", snapshot == null ? new JSONArray() : new JSONArray(snapshot.getEnrolledIds()));
            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and is returned, while 302
            // gives 3 and falls through to disconnect.
            if (status / 100 == 2) {
                // Returned still open; the caller owns this connection and must disconnect it.
                return connection;
            }
            Logger.warn(TAG, "The upload was refused: " + status);
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, "The upload failed", e);
        }
        // Reached on a refusal or an exception; connection is still null if the failure came
        // before openConnection.
        if (connection != null) {
            connection.disconnect();
        }
        return null;
    }

    private static JSONArray toJson(List<QueuedEvent> events) {
        JSONArray array = new JSONArray();
        for (QueuedEvent event : events) {
            array.put(event.toJson());
        }
        return array;
    }

    private static final class UploadTask extends AbstractTask {
        private final EnvHost host;

        UploadTask(EnvHost host) {
            this.host = host;
        }

        @Override
        public void run() {
            host.runUpload();
        }
    }
}
