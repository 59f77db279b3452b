/*
 * Turns each kind of record the core reports into a request builder, stamps it from the tracker
 * and hands it to the event sender as a batched event. It also gives the core a read of the stored
 * events and passes uploaded batches back to the sender. Every record method goes through enqueue,
 * so all of them share one stamping step and one send policy. The sender and its tracker are
 * shared with other code; this class owns no state of its own beyond the sender reference.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Turns what the core records (enrollments, sessions, participations, events, attributes) into the event
 * sender's requests, and hands the stored events to the core's uploads.
 */
class ApptimizeClient {
    private final EventSender sender;

    ApptimizeClient(EventSender sender) {
        this.sender = sender;
    }

    // Sends what is pending under the old user id, then goes on under the new one.
    void setUserId(String userId) {
        // The switch runs as a task on the tracker's storage executor rather than on the caller's
        // thread, so the call may return before the new id is in use.
        sender.tracker.storageExecutor.execute(new SetUserIdTask(sender, userId));
    }

    void recordEnrollments(Set<Long> ids, List<TimingRecord> timing) {
        enqueue(ListEvent.createListFactory().withIds(ids).withItems(timing));
    }

    void recordSession(int sessionNumber, Set<Long> ids, List<TimingRecord> timing) {
        // A session event differs from an enrollment list only by its metadata map. That map holds
        // the session number under "sessionNumber", so session 5 carries {"sessionNumber": 5}.
        enqueue(SessionEvent.createSessionFactory().withIds(ids).withItems(timing)
                .withMetadata(Collections.<String, Object>singletonMap("sessionNumber", sessionNumber)));
    }

    void recordParticipation(TimingRecord timing) {
        // A participation is a one-item list, capped with a limit of 1 so that it carries exactly
        // the one timing record.
        enqueue(ListEvent.createListFactory().withLimit(1).withItems(Collections.singletonList(timing)));
    }

    void recordEvent(String name, AttributeType type, Map<String, Object> attributes) {
        enqueue(AttributedEvent.createAttributedFactory().withName(name).withPolicy(type).withParams(attributes));
    }

    void recordAttributes(String names, Map<String, Object> attributes) {
        enqueue(MapEvent.createMapFactory().withKey(names).withHeaders(attributes));
    }

    void sendEvents(List<QueuedEvent> events) {
        enqueue(ItemsEvent.createItemsFactory().withEntries(events));
    }

    boolean hasPending() {
        // True as soon as the tracker counts at least one stored event.
        return sender.tracker.countEvents() > 0;
    }

    // The stored events, oldest first.
    List<QueuedEvent> getPendingEvents() {
        DatabaseTransaction reader = sender.tracker.databaseProvider.get().openReader();
        try {
            List<QueuedEvent> events = new ArrayList<QueuedEvent>();
            for (JSONObject event : reader.getObjects()) {
                events.add(new QueuedEvent(event));
            }
            return events;
        } finally {
            // The reader is ended in the finally block, so it is released even when wrapping a
            // stored object throws.
            reader.end();
        }
    }

    // The batch reached the server: the sender drops its rows and notes the server's time.
    void onUploaded(List<QueuedEvent> batch, HttpURLConnection connection) {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (QueuedEvent event : batch) {
            // Each queued event goes back as JSON, the same form getPendingEvents read it in,
            // before the sender sees the batch.
            events.add(event.toJson());
        }
        sender.onBatchSent(events, connection);
    }

    void stop() {
        sender.stop();
    }

    private void enqueue(RequestBuilder<?, ?> builder) {
        // The tracker stamps the builder before the sender receives it, so every event is stamped
        // the same way whatever its kind.
        EventTracker.stampEvent(sender.tracker, builder);
        sender.enqueueEvent(builder, SendPolicy.BATCHED);
    }
}
