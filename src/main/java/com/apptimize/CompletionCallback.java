package com.apptimize;

class CompletionCallback implements Callback {
    final ScreenRoot owner;

    private CompletionCallback(ScreenRoot viewHolder) {
        owner = viewHolder;
    }

    CompletionCallback(ScreenRoot viewHolder, AccessTag access) {
        this(viewHolder);
    }

    @Override
    public void onComplete() {
        ScreenRoot.setPending(owner, false);
    }
}
