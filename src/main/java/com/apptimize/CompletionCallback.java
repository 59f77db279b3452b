/*
 * Callback that, when complete, clears the pending flag on the ScreenRoot it was built with.
 */
package com.apptimize;

class CompletionCallback implements Callback {
    final ScreenRoot owner;

    CompletionCallback(ScreenRoot viewHolder) {
        owner = viewHolder;
    }

    @Override
    public void onComplete() {
        ScreenRoot.setPending(owner, false);
    }
}
