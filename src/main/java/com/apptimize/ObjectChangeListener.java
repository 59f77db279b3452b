package com.apptimize;

class ObjectChangeListener implements Observer {
    final ViewHolder viewHolder;

    ObjectChangeListener(ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onChanged(Object target, int length) {
        Listener listener = this.viewHolder.listeners.get(target);
        if (listener != null) {
            this.viewHolder.dispatcher.post(new ChangeTask(this, target, length, listener));
            this.viewHolder.scheduler.schedule();
        }
    }
}
