package com.apptimize;

class AdapterViewRefreshTask extends AbstractTask {

    final AdapterViewHandler owner;
    final AdapterViewNode adapterViewNode;

    AdapterViewRefreshTask(AdapterViewHandler action, AdapterViewNode adapterViewNode_) {
        owner = action;
        adapterViewNode = adapterViewNode_;
    }

    @Override
    public void run() {
        adapterViewNode.refresh();
    }
}
