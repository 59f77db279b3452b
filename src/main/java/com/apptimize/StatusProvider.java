/*
 * Supplies an evaluation's status as an untyped object.
 */
package com.apptimize;

/**
 * Gives the status that an evaluation records in its snapshot.
 */
interface StatusProvider {
    Object getStatus();
}
