package com.apptimize;

import java.util.List;

class StyleUpdateTask extends AbstractTask {

    final ViewHolder viewHolder;
    final Integer styleVersion;
    final List styles;

    StyleUpdateTask(ViewHolder viewHolder_, Integer integer, List list) {
        viewHolder = viewHolder_;
        styleVersion = integer;
        styles = list;
    }

    @Override
    public void run() {
        viewHolder.scheduler.schedule(new StyleApplyTask(this));
    }
}
