package com.apptimize;

public class IdSetter {
    final ViewHolder viewHolder;

    public IdSetter(ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void setNumericId(Long l) {
        if (l == null) return;
        this.viewHolder.tracker.setNumericId(l.longValue());
    }

    public void setTextId(String string) {
        this.viewHolder.tracker.setTextId(string);
    }
}
