/*
 * Holds a fixed reference to one ScreenRoot, set at construction.
 */
package com.apptimize;

/**
 * The screen whose listeners are told of its state.
 */
class ListenerHolder {
    final ScreenRoot outer;

    ListenerHolder(ScreenRoot outer) {
        this.outer = outer;
    }
}
