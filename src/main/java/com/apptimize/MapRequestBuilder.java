/*
 * Builder base for MapEvent that holds a key and a header map. The setters store the references as
 * given and return self(), and buildEvent hands this builder to the MapEvent constructor to read.
 */
package com.apptimize;

import java.util.Map;

public abstract class MapRequestBuilder<T extends MapRequestBuilder<T>> extends RequestBuilder<T, MapEvent> {
    private String key;
    private Map<String, Object> headers;

    public MapRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    public T withKey(String key) {
        this.key = key;
        return self();
    }

    public T withHeaders(Map<String, Object> headers) {
        this.headers = headers;
        return self();
    }

    String getKey() {
        return key;
    }

    Map<String, Object> getHeaders() {
        return headers;
    }

    @Override
    public MapEvent buildEvent() {
        return new MapEvent(this);
    }
}
