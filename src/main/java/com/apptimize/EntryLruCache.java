package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An access-ordered map that evicts its eldest entry once the size exceeds the limit,
 * but only when that entry's thread has no open records.
 */
class EntryLruCache extends LinkedHashMap<Long, ThreadState> {
    final Tracer tracer;

    EntryLruCache(Tracer tracer) {
        super(50, 0.5f, true);
        this.tracer = tracer;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Long, ThreadState> evict) {
        return size() > Tracer.maxEntries && evict.getValue().depth == 0;
    }
}
