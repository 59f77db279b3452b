/*
 * Collects keys grouped under a parent key and removes single keys.
 */
package com.apptimize;

import java.util.Set;

interface KeyCollector {
    void putKeys(String parentKey, Set<String> keys);
    void remove(String key);
}
