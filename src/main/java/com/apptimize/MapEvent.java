/*
 * Event built from a MapRequestBuilder; it keeps the builder's key and header map and writes them
 * under "key" and "headers". createMapFactory supplies the builder, set up with
 * ClientSettings.MAP.
 */
package com.apptimize;

import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's attributes under a name.
 */
class MapEvent extends BaseEvent {
    private final String key;
    private final Map<String, Object> headers;

    MapEvent(MapRequestBuilder<?> builder) {
        super(builder);
        key = builder.getKey();
        headers = builder.getHeaders();
    }

    static MapRequestBuilder<?> createMapFactory() {
        return new Factory(ClientSettings.MAP);
    }

    @Override
    protected void writeFields(JSONObject writer) throws JSONException {
        writer.put("key", key);
        // The map is wrapped in a new JSONObject when written, so an entry plan=pro appears as
        // {"plan":"pro"}.
        writer.put("headers", new JSONObject(headers));
    }

    static final class Factory extends MapRequestBuilder<Factory> {
        Factory(ClientSettings settings) {
            super(settings);
        }

        @Override
        protected Factory self() {
            return this;
        }
    }
}
