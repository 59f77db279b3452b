/*
 * Deferred resume: when run, it calls onResume on its BindingCallbacks node, and the RootBinding
 * is kept beside it.
 */
package com.apptimize;

class NodeStartTask extends AbstractTask {

    final BindingCallbacks node;
    final RootBinding owner;

    NodeStartTask(RootBinding start, BindingCallbacks node_) {
        owner = start;
        node = node_;
    }

    @Override
    public void run() {
        node.onResume();
    }
}
