/*
 * Public two-method callback, told when something starts and when it stops.
 */
package com.apptimize;

public interface LockListener {

    public void onStart();

    public void onStop();

}
