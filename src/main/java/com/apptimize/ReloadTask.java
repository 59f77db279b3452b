package com.apptimize;

class ReloadTask extends AbstractTask {

    final ViewHolder viewHolder;

    ReloadTask(ViewHolder holder) {
        viewHolder = holder;
    }

    @Override
    public void run() {
        viewHolder.reload();
    }
}
