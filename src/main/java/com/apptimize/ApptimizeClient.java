package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns what the SDK records (enrollments, sessions, participations, events, attributes) into queued events
 * for upload, stamped with the user's id.
 */
class ApptimizeClient {
    private static final String TAG = ApptimizeClient.class.getSimpleName();

    private final List<QueuedEvent> pending = new ArrayList<QueuedEvent>();
    private String userId;
    private boolean stopped;

    ApptimizeClient(String userId) {
        this.userId = userId;
    }

    synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    void recordEnrollments(Set<Long> ids, List<TimingRecord> timing) {
        queue("enrollments", new JSONObject(), ids, timing);
    }

    void recordSession(int sessionNumber, Set<Long> ids, List<TimingRecord> timing) {
        try {
            queue("session", new JSONObject().put("sessionNumber", sessionNumber), ids, timing);
        } catch (JSONException e) {
            Logger.error(TAG, "Can't record the session", e);
        }
    }

    void recordParticipation(TimingRecord timing) {
        List<TimingRecord> timings = new ArrayList<TimingRecord>();
        timings.add(timing);
        queue("participation", new JSONObject(), null, timings);
    }

    void recordEvent(String name, AttributeType type, Map<String, Object> attributes) {
        try {
            queue("event", new JSONObject().put("name", name).put("type", type.getKey())
                    .put("attributes", new JSONObject(attributes)), null, null);
        } catch (JSONException e) {
            Logger.error(TAG, "Can't record " + name, e);
        }
    }

    void recordAttributes(String names, Map<String, Object> attributes) {
        try {
            queue("attributes", new JSONObject().put("names", names).put("attributes", new JSONObject(attributes)),
                    null, null);
        } catch (JSONException e) {
            Logger.error(TAG, "Can't record the attributes", e);
        }
    }

    synchronized void sendEvents(List<QueuedEvent> events) {
        if (!stopped) {
            pending.addAll(events);
        }
    }

    void sendQueued(List<QueuedEvent> events) {
        sendEvents(events);
    }

    synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    synchronized List<QueuedEvent> getPendingEvents() {
        return new ArrayList<QueuedEvent>(pending);
    }

    // The batch reached the server: it is no longer pending.
    synchronized void onUploaded(List<QueuedEvent> batch, HttpURLConnection connection) {
        pending.removeAll(batch);
    }

    synchronized void stop() {
        stopped = true;
    }

    private void queue(String kind, JSONObject json, Set<Long> ids, List<TimingRecord> timing) {
        try {
            json.put("kind", kind);
            synchronized (this) {
                json.put("userId", userId);
            }
            if (ids != null) {
                json.put("ids", new JSONArray(ids));
            }
            if (timing != null) {
                JSONArray array = new JSONArray();
                for (TimingRecord record : timing) {
                    array.put(record.toJson());
                }
                json.put("timing", array);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Can't record " + kind, e);
            return;
        }
        List<QueuedEvent> events = new ArrayList<QueuedEvent>();
        events.add(new QueuedEvent(json));
        sendEvents(events);
    }
}
