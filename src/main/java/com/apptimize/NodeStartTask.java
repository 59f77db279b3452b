package com.apptimize;

class NodeStartTask extends AbstractTask {

    final BindingCallbacks node;
    final NodeStartHandler owner;

    NodeStartTask(NodeStartHandler start, BindingCallbacks node_) {
        owner = start;
        node = node_;
    }

    @Override
    public void run() {
        node.onResume();
    }
}
