/*
 * Builder base for SessionEvent that carries a set of ids, a list of timing records and a metadata
 * map. The setters keep the references as given and return self(), and buildEvent passes the
 * builder to SessionEvent.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SessionRequestBuilder<T extends SessionRequestBuilder<T>> extends RequestBuilder<T, SessionEvent> {
    private Set<Long> ids;
    private List<TimingRecord> items;
    private Map<String, Object> metaData;

    public SessionRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    /**
     * A later call replaces the earlier set; the sets are not merged.
     */
    public T withIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T withItems(List<TimingRecord> items) {
        this.items = items;
        return self();
    }

    public T withMetadata(Map<String, Object> metaData) {
        this.metaData = metaData;
        return self();
    }

    Set<Long> getIds() {
        return ids;
    }

    List<TimingRecord> getItems() {
        return items;
    }

    Map<String, Object> getMetadata() {
        return metaData;
    }

    @Override
    public SessionEvent buildEvent() {
        return new SessionEvent(this);
    }
}
