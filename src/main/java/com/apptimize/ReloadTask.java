/*
 * Deferred reload: when run, it calls reload on the ScreenRoot it was built with.
 */
package com.apptimize;

class ReloadTask extends AbstractTask {

    final ScreenRoot viewHolder;

    ReloadTask(ScreenRoot holder) {
        viewHolder = holder;
    }

    @Override
    public void run() {
        viewHolder.reload();
    }
}
