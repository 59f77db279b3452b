/*
 * Subclasses implement matches to test a single config tree node.
 */
package com.apptimize;

/**
 * Decides whether a node of the config tree matches.
 */
abstract class NodeMatcher {
    abstract boolean matches(VisitableNode node);
}
