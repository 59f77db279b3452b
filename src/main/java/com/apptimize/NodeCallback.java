/*
 * Subclasses receive, through onNode, each node of the config tree that a filtered walk reaches.
 */
package com.apptimize;

/**
 * Hears each node of the config tree that a filtered walk reaches.
 */
abstract class NodeCallback {
    // Read by the broadcaster's loop; false.
    static boolean breakAfterFirst;

    abstract void onNode(VisitableNode node);
}
