/*
 * Tags a change of experiment state with the process it came from.
 */
package com.apptimize;

/**
 * Where a change of the experiment state came from: this process, or another of the app's processes.
 */
enum ChangeOrigin {
    LOCAL,
    REMOTE
}
