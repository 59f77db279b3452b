package com.apptimize;

public interface ResultHandler {

    void onAdded(RunSource runSource, ResultCallback callback);

    void onRemoved(RunSource runSource, ResultCallback callback);
}
