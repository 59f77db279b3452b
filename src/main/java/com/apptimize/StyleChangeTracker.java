/*
 * Records style change entries for one root selector and tracks the version they belong to. create
 * starts a tracker and runs applyStep from selector index 0. When all selectors are used up, the
 * entries go into pending on this tracker; otherwise they are passed to the MatchSet cache. accept
 * then checks a version against the recorded one and the cache, and advances the version when
 * either matches.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class StyleChangeTracker {
    /**
     * Starts as MatchSet.empty(); holds the changes for selector paths that are not yet used up.
     */
    MatchSet cache;
    Selector root;
    /**
     * Change entries for the recorded version.
     */
    List<ChangeEntry> pending;
    /**
     * Last version applied or accepted; it is 0 until a step or accept sets it.
     */
    int version;
    private static final String[] messages;

    static {
        messages = new String[2];
        messages[0] = decode("");
        messages[1] = decode("");
    }

    // Strings are stored XOR-scrambled with a rolling five-value key.
    private static String decode(String text) {
        // Each char is XORed with one of five keys picked by its index mod 5, so index 1 uses 93
        // and index 6 uses 93 again; the result is interned.
        char[] chars = text.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    public StyleChangeTracker(Selector selector) {
        root = selector;
        pending = new ArrayList<>();
        cache = MatchSet.empty();
    }

    public static StyleChangeTracker create(List<Selector> selectorList,
                                            List<ChangeEntry> changeEntryList,
                                            Selector selector, int version) {
        StyleChangeTracker styleChangeTracker;
        styleChangeTracker = new StyleChangeTracker(selector);

        // Index 0 means an empty selector list applies the entries to this tracker at once;
        // otherwise they go to the cache.
        styleChangeTracker.applyStep(selectorList, changeEntryList, 0, version);

        return styleChangeTracker;
    }

    /**
     * When MatchSet.shortCircuit is false, a newer version replaces pending with a copy of the
     * entries, and an equal or older version appends them. For example, with version 3, a call for
     * 4 with entries a and b gives pending [a, b], and a further call for 4 with c gives [a, b,
     * c].
     */
    private void applyChanges(List<ChangeEntry> entries, int version) {
        boolean mb = MatchSet.shortCircuit;

        Checks.traceWith(messages[1], Integer.valueOf(version));

        for (ChangeEntry entry : entries) {
            Checks.traceWith(messages[0], entry.describe());
            if (mb) break;
        }
        // This compares against the version from before this step, because applyStep records the
        // new version only after this method returns.
        if (this.version < version) {
            pending = new ArrayList<>(entries);
            if (!mb) return;
        }
        pending.addAll(entries);
    }

    public void applyStep(List<Selector> selectorSetList,
                          List<ChangeEntry> changeEntryList,
                          int version_start,
                          int version) {
        // The third argument is used as an index into the selector list, and reaching its size
        // means every selector has been matched.
        if (version_start == selectorSetList.size()) {
            applyChanges(changeEntryList, version);
            this.version = version;
            if (!MatchSet.shortCircuit) return;
        }
        // Remaining selectors go to the cache together with the start index and version.
        cache.insert(selectorSetList, changeEntryList, version_start, version);
    }

    /**
     * Returns true when the version equals the recorded one or when cache.prune reports a match,
     * and in that case it records the version. For example, with a recorded version of 4,
     * accept(5) with a non-empty pending list clears pending. It returns false and keeps 4 unless
     * prune returns true, in which case the version becomes 5.
     */
    public boolean accept(int version) {
        boolean mb = MatchSet.shortCircuit;
        boolean flag = false;
        if (version == this.version) {
            flag = true;
            if (mb) AbstractTask.toggle = !AbstractTask.toggle;
        }

        // A matching version keeps the pending entries.
        if ((!flag || mb) && !pending.isEmpty()) {
            pending = new ArrayList<>();
        }

        // prune is the left operand, so it runs even when the version already matched.
        flag = cache.prune(version) || flag;

        if (flag) {
            this.version = version;
        }

        return flag;
    }
}
