package com.apptimize;

public interface ResultHandler {

    void onAdded(RunSource runSource, AbstractTask callback);

    void onRemoved(RunSource runSource, AbstractTask callback);
}
