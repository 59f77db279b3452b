/*
 * A node holding a mutable entry list; getEntries returns the live list, so callers add entries to
 * it directly.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * A config node that groups entries, each with the dependencies of its target.
 */
class GroupNode implements Node {
    private final List<NodeEntry> entries = new ArrayList<NodeEntry>();

    List<NodeEntry> getEntries() {
        return entries;
    }
}
