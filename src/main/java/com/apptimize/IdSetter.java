/*
 * Passes identifiers on to the ScreenRoot's tracker: a null numeric id is dropped, and set turns
 * any object into text, so null becomes "null".
 */
package com.apptimize;

public class IdSetter {
    final ScreenRoot viewHolder;

    public IdSetter(ScreenRoot viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void setNumericId(Long l) {
        if (l == null) return;
        this.viewHolder.tracker.setNumericId(l.longValue());
    }

    public void set(Object string) {
        this.viewHolder.tracker.setTextId(String.valueOf(string));
    }
}
