/*
 * When an observed object changes, looks up its Listener in the ScreenRoot. Only if one is
 * registered does it queue a guarded ChangeTask with the target and length, and then start a
 * layout pass.
 */
package com.apptimize;

class ObjectChangeListener implements Observer {
    final ScreenRoot viewHolder;

    ObjectChangeListener(ScreenRoot viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onChanged(Object target, int length) {
        Listener listener = this.viewHolder.listeners.get(target);
        if (listener != null) {
            this.viewHolder.scheduler.runGuarded(new ChangeTask(this, target, length, listener));
            this.viewHolder.layoutHandler.onLayout();
        }
    }
}
