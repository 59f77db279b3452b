package com.apptimize;

class ErrorSignal extends Exception {

    final LoadListener loadListener;

    private ErrorSignal(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    ErrorSignal(LoadListener loadListener, AccessTag accessTag) {
        this(loadListener);
    }
}
