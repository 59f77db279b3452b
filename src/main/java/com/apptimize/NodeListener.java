package com.apptimize;

/**
 * A node callback that hands each node on to others.
 */
abstract class NodeListener extends NodeCallback {
}
