/*
 * Tracks, for each test id, the cycle in which the user last took part and when.
 * recordParticipation reports the first participation in each cycle, and update drops ids that are
 * no longer enrolled. Every method synchronizes on the cache.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * When the user took part in each enrolled variant, and in which cycle of it.
 */
class ParticipationCache {
    private final Map<Long, Long> timestamps = new HashMap<Long, Long>();
    private final Map<Long, Integer> cycles = new HashMap<Long, Integer>();

    // Keeps the variants the user is still in.
    synchronized void update(ExperimentSnapshot snapshot) {
        if (snapshot != null) {
            // Removing through keySet also removes the map entries; a null snapshot leaves both
            // maps unchanged.
            timestamps.keySet().retainAll(snapshot.getEnrolledIds());
            cycles.keySet().retainAll(snapshot.getEnrolledIds());
        }
    }

    // True when this is the user's first participation in the variant's cycle.
    synchronized boolean recordParticipation(long testId, int cycle) {
        Integer known = cycles.get(testId);
        // For example, with cycle 3 recorded, a call with 3 returns false, while a call with 4
        // replaces the cycle and timestamp and returns true.
        if (known != null && known == cycle) {
            return false;
        }
        cycles.put(testId, cycle);
        timestamps.put(testId, System.currentTimeMillis());
        return true;
    }

    synchronized Map<Long, Long> getTimestamps() {
        // Returns a copy, so callers can read it without holding the lock.
        return new HashMap<Long, Long>(timestamps);
    }

    synchronized boolean hasParticipated(Long testId) {
        return timestamps.containsKey(testId);
    }
}
