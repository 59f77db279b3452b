/*
 * Holds only a target's dependency set, which each new entry starts with empty.
 */
package com.apptimize;

/**
 * An entry of a group node: the target it leads to, with that target's dependencies.
 */
class NodeEntry {
    final DependencySet target = new DependencySet();
}
