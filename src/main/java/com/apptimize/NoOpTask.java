/*
 * Task whose run body is empty, so running it has no effect.
 */
package com.apptimize;

final class NoOpTask extends AbstractTask {

    @Override
    public void run() {
    }
}
