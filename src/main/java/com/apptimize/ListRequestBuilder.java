/*
 * Builder base for ListEvent that holds a limit, a set of ids and a list of timing records. Each
 * with-method stores its argument and returns self() for chaining, and buildEvent hands the
 * builder to ListEvent.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class ListRequestBuilder<T extends ListRequestBuilder<T>> extends RequestBuilder<T, ListEvent> {
    /**
     * Stays 0 until withLimit is called.
     */
    private int limit;
    private Set<Long> ids;
    private List<TimingRecord> items;

    public ListRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    public T withLimit(int limit) {
        this.limit = limit;
        return self();
    }

    public T withIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T withItems(List<TimingRecord> items) {
        this.items = items;
        return self();
    }

    int getLimit() {
        return limit;
    }

    Set<Long> getIds() {
        return ids;
    }

    List<TimingRecord> getItems() {
        return items;
    }

    @Override
    public ListEvent buildEvent() {
        return new ListEvent(this);
    }
}
