/*
 * Builder base for ItemsEvent that holds a list of queued entries. The list reference is stored as
 * given, and buildEvent passes the whole builder to the event.
 */
package com.apptimize;

import java.util.List;

public abstract class ItemsRequestBuilder<T extends ItemsRequestBuilder<T>> extends RequestBuilder<T, ItemsEvent> {
    private List<QueuedEvent> entries;

    public ItemsRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    public T withEntries(List<QueuedEvent> entries) {
        this.entries = entries;
        return self();
    }

    List<QueuedEvent> getEntries() {
        return entries;
    }

    @Override
    public ItemsEvent buildEvent() {
        return new ItemsEvent(this);
    }
}
