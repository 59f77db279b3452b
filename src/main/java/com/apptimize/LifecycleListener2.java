package com.apptimize;

public interface LifecycleListener2 {

    public void onStart();

    public void onStop();

}
