/*
 * CallbackTask calls onComplete on each registered callback in turn.
 */
package com.apptimize;

/**
 * Told when the SDK has finished processing its experiments.
 */
interface Callback {
    void onComplete();
}
