package com.apptimize;

public interface NodeProvider {
    Node getNode();
}
