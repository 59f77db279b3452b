package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  An internal class responsible for queuing and sending events.
 */
class EventSender implements EventSenderApi {
    private static final String[] STRINGS;

    // The strings are stored XOR-encoded and decoded once.
    static {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    default:
                        mask = 68;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    final EventTracker tracker;

    /**
     * Indicates whether the tracker has been shut down;
     *
     * No more events will be written to the database
     */
    private volatile boolean stopped;

    /*
     * State variables
     */
    private long lastTimestamp;           // The last event time assigned.
    private long firstTimestamp;
    private Map<String, Object> config; // The last configuration we loaded or created.
    private int eventCount;             // The number of events we've logged in this session.
    private boolean throttled;          // Whether we have thrown away events because of the limit.
    private String sessionId;           // The current session ID; used as the label of new events.
    private String pendingSessionId;    // The most recently notified session ID.
    private Handler handler;            // Handler associated with handlerThread.
    
    /**
     * Latch of a pending flush; released by releaseFlush().
     */
    private AtomicReference<CountDownLatch> flushLatch;
    
    
    /**
     * This sender as its API.
     */
    private final EventSenderApi delegate;

    EventSender(final EventTracker tracker) {
        this.tracker = tracker;
        this.delegate = this;

        stopped = false;
        lastTimestamp = 0L;
        firstTimestamp = 0L;
        eventCount = 0;
        throttled = false;
        sessionId = null;
        pendingSessionId = sessionId;
        flushLatch = new AtomicReference<CountDownLatch>(null);
        loadConfig();

        handler = null;
    }

    /**
     * Schedules a flush unless one is already pending.
     */
    @Override
    public void flush() {
        final CountDownLatch latch = new CountDownLatch(1);
        if (!flushLatch.compareAndSet(null, latch)) {
            return;
        }

        tracker.storageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (EventSender.this.stopped) {
                    return;
                }
                
                ensureHandler();
            }
        });
    }
    
    /**
     * Releases a pending flush, if any.
     */
    @Override
    public void releaseFlush() {
        CountDownLatch latch = flushLatch.getAndSet(null);
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Stop operations on this event sender and cleanup related resources
     * Synchronize to ensure stopped correctly reflects status
     */
    @Override
    public synchronized void stop() {
        stopped = true;
        tracker.eventQueue.stop();
    }

    /**
     * Get whether the EventSender has been stopped.
     * @return whether stop() has been called
     */
    @Override
    public synchronized boolean isStopped() { return stopped; }

    /**
     * Enqueues an event to be sent.
     *
     * Note: Events are processed on the storage executor.
     *
     * @param builder A builder for an event to report.
     * @param sendPolicy the send policy for new events. This may override the current rate limiting policy.
     */
    @Override
    public void enqueueEvent(final RequestBuilder<?,?> builder, final SendPolicy sendPolicy) {
        tracker.storageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendEvent(builder, sendPolicy);
            }
        });
    }
    
    /**
     * Must be called every time the session ID changes.
     *
     * @param sessionId the new session ID
     */
    @Override
    public void notifySessionId(final String sessionId) {
        tracker.storageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                updateSessionId(sessionId);
            }
        });
    }

    /**
     * Notify the batcher when a batch finishes
     * @param events the events sent
     * @param connection the connection the events were sent to
     */
    @Override
    public void onBatchSent(final List<JSONObject> events, final HttpURLConnection connection) {
        tracker.storageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                uploadBatch(events, connection);
            }
        });
    }

    private void loadConfig() {
        if (tracker.runtime.get().isEnabled()) {
            tracker.storageExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    restoreState();
                }
            });
        }
    }

    private void restoreState() {
        /*
         * Read the last stored event to restore the sender's state.
         */
        StrictMode.ThreadPolicy oldStrictMode = StrictMode.allowThreadDiskWrites();
        try {
            final DatabaseTransaction eventDb = tracker.databaseProvider.get().openReader();

            try {
                final JSONObject prev = eventDb.getObject();
                final int eventCount = eventDb.getCount();

                try {
                    eventDb.markSuccessful();

                    if (prev != null) {
                        this.firstTimestamp = BaseEvent.getOffset(prev);
                        this.lastTimestamp = BaseEvent.getLastTime(prev);
                        this.config = Collections.unmodifiableMap(new HashMap<>(BaseEvent.getConfig(prev)));
                        this.eventCount = eventCount;
                        this.sessionId = BaseEvent.getLabel(prev);
                        this.pendingSessionId = this.sessionId;
                    }
                } catch (JSONException ex) {
                    throw ex;
                }
            } catch (JSONException e) {
                Logger.error(EventTracker.TAG, STRINGS[5], e);
            } finally {
                eventDb.end();
            }
        } finally {
            StrictMode.setThreadPolicy(oldStrictMode);
        }
    }

    /**
     * Called when the session ID changes.
     */
    private void updateSessionId(final String sessionId) {

        if (stopped) {
            return;
        }

        pendingSessionId = sessionId;

        if (!ObjectUtil.equal(this.sessionId, sessionId)
                && checkLimit(2)) {
            // First add an event noting the session ID
            final NamedRequestBuilder newSnapshot = NamedEvent.createNamedFactory();
            newSnapshot.withName(sessionId);
            EventTracker.stampEvent(tracker, newSnapshot);
            commitEvent(newSnapshot);

            // Start the new session
            String old = this.sessionId;
            this.sessionId = sessionId;

            final TaggedRequestBuilder continueRequestBuilder = TaggedEvent.createTaggedFactory();
            continueRequestBuilder.withTag(old);
            EventTracker.stampEvent(tracker, continueRequestBuilder);
            commitEvent(continueRequestBuilder);
        }
    }

    private void sendEvent(final RequestBuilder<?, ?> builder, final SendPolicy sendPolicy) {
            tracker.runtime.get().checkThread();
    /* If the tracker has been stopped since this request occurred, just stop */
            if (stopped) {
                return;
            }

            applyConfig(builder);

    /* Check whether it's ok to add an event */
            if (!checkLimit(2)) {
                return;
            }

            adjustTimestamp(builder);
            commitEvent(builder);

            if (sendPolicy == SendPolicy.IMMEDIATE) {
                tracker.eventQueue.sendNow();
             } 

            try {
                tracker.eventProxy.submit(builder.buildEvent().toJson());
            } catch (JSONException e) {
                Logger.warn(EventTracker.TAG, STRINGS[7], e);
            }
    }

    /**
     * Adds extra information to the builder and commits the event.
     */
    private void commitEvent(final RequestBuilder<?, ?> builder) {
        builder.withLabel(sessionId);
        builder.withOffset(firstTimestamp + 1);
        firstTimestamp++;
        assignTimestamp(builder);

        final BaseEvent request = builder.buildEvent();

        /* Queue the event */
            tracker.eventQueue.add(request);
            eventCount++;
    }

    /**
     * Records the builder's config and logs a change of config for events other than settings events.
     */
    private void applyConfig(RequestBuilder<?, ?> builder) {
        tracker.runtime.get().checkThread();

        Map<String, Object> newConfig = builder.getAttributes();
        if (config != null && !CollectionUtil.mapsEqual(newConfig, config) && builder.getSettings() != ClientSettings.SETTINGS) {
            // Log message if requested for debug, otherwise ignore.
            Logger.debug(EventTracker.TAG, STRINGS[6]);
        }

    /* Remember the latest config */
        config = newConfig;
    }

    private boolean checkLimit(final int newEventsCount) {
        if(!throttled && eventCount + newEventsCount <= 1000) {
            return true;
        }

        if (throttled) {
            // Already logged being throttled
            return false;
        }

        /* We're adding an event that would put us over the limit of 1000 events.
         * Record the current event count once.
         */
        final CountEventBuilder eb = CountEvent.createCountFactory();
        EventTracker.stampEvent(tracker, eb);
        eb.withCount(eventCount);

        commitEvent(eb);

        /* Silently ignore this event, and any more events until the count is reset */
        throttled = true;
        return false;
    }

    private void adjustTimestamp(final RequestBuilder<?,?> builder) {
        if (builder.getStartTime() <= (lastTimestamp - 60000L)) {
            sendTimeGap(builder.getStartTime(), builder.getEndTime());
        }
    }

    private void assignTimestamp(final RequestBuilder<?, ?> builder) {
        /* Make sure we don't decrement */
        if (builder.getStartTime() > lastTimestamp) {
            builder.withLastTime(builder.getStartTime());
            lastTimestamp = builder.getStartTime();
            if (!BaseEvent.fallThrough) {
                return;
            }
        }
        builder.withLastTime(lastTimestamp + 1);
        lastTimestamp++;
    }

    private void sendTimeGap(final long startTime, final long endTime) {
        if (stopped) {
            return;
        }

        final IntervalEventBuilder builder = IntervalEvent.createIntervalFactory();
        EventTracker.stampSequence(tracker, builder);

        builder
            .withStartTime(startTime)
            .withEndTime(endTime)
            .withSequence(tracker.sequenceNumber);


        final long time = lastTimestamp + 1;
        lastTimestamp = startTime - 1;
        builder
            .withGapStart(time)
            .withGapEnd(startTime);

        commitEvent(builder);
    }

    /**
     * Called when a batch is uploaded.
     * Updates state and logs the response times event.
     */
    public void uploadBatch(final List<JSONObject> events, final HttpURLConnection connection) {
        final boolean fallThrough = BaseEvent.fallThrough;

        tracker.runtime.get().checkThread();

        // Ignore any attempts to empty an empty buffer.
        if (events.size() == 0) {
            return;
        }

        final boolean previousThrottled = throttled;

        // We're going to be performing database operations
        final StrictMode.ThreadPolicy oldStrictMode = StrictMode.allowThreadDiskWrites();
        try {
            boolean successful = false;
            final DatabaseTransaction eventDb = tracker.databaseProvider.get().openWriter();

                synchronized (tracker.eventQueue) {
                    try {
                        // Remove all these events from the database so they don't get flushed again
                        eventDb.removeEvents(events);
                        eventCount = eventDb.getCount() + tracker.eventQueue.pendingCount();
                        if (eventCount == 0) {
                            throttled = false;
                        }

                        // Record the response time event.
                        if (checkLimit(1)) {
                            commitEvent(buildResponseEvent(events, connection));
                        }


                        // Apply a pending session ID change
                        if (!ObjectUtil.equal(pendingSessionId, sessionId)) {
                            updateSessionId(pendingSessionId);
                        }

                        tracker.eventQueue.writeTo(eventDb);

                        eventDb.markSuccessful();
                        successful = true;
                    } finally {
                        eventDb.end();

                        if (successful) {
                            tracker.eventQueue.onBatchCommitted();

                            if (fallThrough) {
                                throttled = previousThrottled;
                            }
                        } else {
                            // Transaction failed, so throttle state is not changing
                            throttled = previousThrottled;
                        }
                        // Make sure the event count is accurate
                        eventCount = tracker.countEvents();
                    }
                }
            } finally {

            StrictMode.setThreadPolicy(oldStrictMode);
        }
    }

    /**
     * Create a new TimingEvent in response to a batch upload.
     * Note that it doesn't check eventCount, etc, that will occur when this is committed
     * @param events batch to upload
     * @param connection connection that the batch was sent on
     * @return new event
     */
    private RequestBuilder<?, ?> buildResponseEvent(final List<JSONObject> events, final HttpURLConnection connection) {
        tracker.runtime.get().checkThread();

        long firstOffset = -1, lastOffset = -1;
        try {
            firstOffset = BaseEvent.getOffset(
                events.get(0));
            lastOffset = BaseEvent.getOffset(
                events.get(events.size() - 1));
        } catch (JSONException e) {
            Logger.error(EventTracker.TAG, STRINGS[0], e);
        }

        boolean reportMissingTime = true;

        long serverTime = -1;
        String dateHeader = connection.getHeaderField(STRINGS[2]);
        if (dateHeader != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(STRINGS[4]);
                serverTime = format.parse(dateHeader).getTime();
                reportMissingTime = false;
            } catch (ParseException ex) {
                Logger.info(EventTracker.TAG, STRINGS[3] + dateHeader, ex);
                reportMissingTime = BaseEvent.fallThrough;
            }
        }

        if (reportMissingTime) {
            Logger.verbose(EventTracker.TAG, STRINGS[1]);
        }

        EventBuilder builder = TimingEvent.createTimingFactory();
        EventTracker.stampEvent(tracker, builder);
        return builder
                .withServerTime(serverTime)
                .withFirstOffset(firstOffset)
                .withLastOffset(lastOffset);
    }

    private void ensureHandler() {
        if (!EventTracker.handlerThreadEnabled) {
            return;
        }

        if (handler == null) {
            final SenderHandlerThread handlerThread = new SenderHandlerThread(this);
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper());
        }
        final CountDownLatch latch = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });

        try {
            latch.await();
        }
        catch (InterruptedException e) {}
    }
}
