/*
 * Single-method contract for objects that supply an ApptimizeServices instance through getNode.
 */
package com.apptimize;

public interface NodeProvider {
    ApptimizeServices getNode();
}
