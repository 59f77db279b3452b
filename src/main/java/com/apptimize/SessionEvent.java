/*
 * Builds the JSON body of a session event from the builder's variant ids, timing records and
 * metadata, which are taken once at construction. writeFields puts these three into a JSON object.
 * createSessionFactory gives the builder that callers fill in before an event is built from it.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session of the user: the variants it is enrolled in, their timing and the session's details.
 */
class SessionEvent extends BaseEvent {
    private final Set<Long> ids;
    private final List<TimingRecord> items;
    private final Map<String, Object> metadata;

    SessionEvent(SessionRequestBuilder<?> builder) {
        super(builder);
        ids = builder.getIds();
        items = builder.getItems();
        metadata = builder.getMetadata();
    }

    static SessionRequestBuilder<?> createSessionFactory() {
        // Each call gives a new builder tied to the session client settings.
        return new Factory(ClientSettings.SESSION);
    }

    @Override
    protected void writeFields(JSONObject writer) throws JSONException {
        // A missing id set still writes an empty array, so the ids key is always present.
        writer.put("ids", ids == null ? new JSONArray() : new JSONArray(ids));
        writer.put("items", timingJson(items));
        // Without metadata the key is left out altogether instead of being written empty.
        if (metadata != null) {
            writer.put("metadata", new JSONObject(metadata));
        }
    }

    static final class Factory extends SessionRequestBuilder<Factory> {
        Factory(ClientSettings settings) {
            super(settings);
        }

        @Override
        protected Factory self() {
            // Returning this typed as Factory satisfies the builder's type parameter, so chained
            // builder calls keep the concrete type.
            return this;
        }
    }
}
