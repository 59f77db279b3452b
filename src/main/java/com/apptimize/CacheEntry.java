/*
 * Holds a marker file's last-modified time and its text, as CacheFiles reads them; both are set
 * once in the constructor and never change.
 */
package com.apptimize;

import java.util.Date;

/**
 * A marker file the previous run left: when it was written, and what it holds.
 */
final class CacheEntry {
    private final Date date;
    private final String data;

    CacheEntry(Date date, String data) {
        this.date = date;
        this.data = data;
    }

    Date date() {
        return date;
    }

    String data() {
        return data;
    }
}
