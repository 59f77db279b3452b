package com.apptimize;

class NodeFinishTask extends AbstractTask {

    final BindingCallbacks node;
    final NodeFinishHandler owner;

    NodeFinishTask(NodeFinishHandler finish, BindingCallbacks node_) {
        owner = finish;
        node = node_;
    }

    @Override
    public void run() {
        node.onPause();
    }
}
