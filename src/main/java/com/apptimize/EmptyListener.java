/*
 * Listener whose start and stop callbacks do nothing.
 */
package com.apptimize;

public class EmptyListener extends StartStopListener {

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

}
