/*
 * Deferred resume: when run, it calls onResume on its BindingCallbacks node, and the creating
 * BinderFactory is kept beside it.
 */
package com.apptimize;

class AdapterViewRefreshTask extends AbstractTask {

    final BinderFactory owner;
    final BindingCallbacks adapterViewNode;

    AdapterViewRefreshTask(BinderFactory action, BindingCallbacks adapterViewNode_) {
        owner = action;
        adapterViewNode = adapterViewNode_;
    }

    @Override
    public void run() {
        adapterViewNode.onResume();
    }
}
