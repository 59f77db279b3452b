/*
 * Deferred pause: when run, it calls onPause on its BindingCallbacks node, and the RootBinding is
 * kept beside it.
 */
package com.apptimize;

class NodeFinishTask extends AbstractTask {

    final BindingCallbacks node;
    final RootBinding owner;

    NodeFinishTask(RootBinding finish, BindingCallbacks node_) {
        owner = finish;
        node = node_;
    }

    @Override
    public void run() {
        node.onPause();
    }
}
