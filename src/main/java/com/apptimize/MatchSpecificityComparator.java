/*
 * Sorts trackers by ascending specificity taken from a shared map, so a tracker mapped to 1 comes
 * before one mapped to 3. If either tracker has no entry in the map, compare throws
 * NullPointerException.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class MatchSpecificityComparator implements Comparator<StyleChangeTracker> {
    final Map<StyleChangeTracker, Integer> matchSpecificities;
    final MatchSet matchSet;

    MatchSpecificityComparator(MatchSet matchSet, Map<StyleChangeTracker, Integer> matchSpecificities) {
        this.matchSet = matchSet;
        this.matchSpecificities = matchSpecificities;
    }

    @Override
    public int compare(StyleChangeTracker a, StyleChangeTracker b) {
        return this.matchSpecificities.get(a).compareTo(this.matchSpecificities.get(b));
    }
}
