/*
 * Implementations receive the changed object and a length through onChanged.
 */
package com.apptimize;

/**
 * Told that an object the view tracker follows changed, such as an adapter that made an item.
 */
interface Observer {
    void onChanged(Object target, int length);
}
