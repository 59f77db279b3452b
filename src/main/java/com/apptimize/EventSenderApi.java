/*
 * The sender's contract: flush and release a flush, stop and query that, queue a built event under
 * a send policy, take a session id, handle a sent batch.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * What the SDK asks of its event sender.
 */
interface EventSenderApi {
    void flush();

    void releaseFlush();

    void stop();

    boolean isStopped();

    void enqueueEvent(RequestBuilder<?, ?> builder, SendPolicy sendPolicy);

    void notifySessionId(String sessionId);

    void onBatchSent(List<JSONObject> events, HttpURLConnection connection);
}
