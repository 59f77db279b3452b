/*
 * A thin LruCache subclass. LruCache counts each entry as size 1 by default, so maxSize is the
 * number of entries kept.
 */
package com.apptimize;

import android.util.LruCache;

/**
 * A cache that keeps at most a given number of entries, dropping the least recently used.
 */
class BoundedCache<K, V> extends LruCache<K, V> {
    BoundedCache(int maxSize) {
        super(maxSize);
    }
}
