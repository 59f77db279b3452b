package com.apptimize;

class CompletionCallback implements Callback {
    final ViewHolder owner;

    private CompletionCallback(ViewHolder viewHolder) {
        owner = viewHolder;
    }

    @Override
    public void onComplete() {
        ViewHolder.access$4000(owner, false);
    }
}
