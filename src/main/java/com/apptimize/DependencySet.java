/*
 * Two names for one list: requirements is the very object dependencies refers to, so an add
 * through either shows in both.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * The dependencies of a config node or an action; its requirements are the same list.
 */
class DependencySet {
    final List<Dependency> dependencies = new ArrayList<Dependency>();
    final List<Dependency> requirements = dependencies;
}
