/*
 * A checked exception that carries a LoadListener for whoever catches it.
 */
package com.apptimize;

class ErrorSignal extends Exception {

    final LoadListener loadListener;

    ErrorSignal(LoadListener loadListener) {
        this.loadListener = loadListener;
    }
}
