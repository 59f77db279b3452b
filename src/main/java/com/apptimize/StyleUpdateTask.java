/*
 * Carries a style version and a style list for a ScreenRoot. Running it wraps the task in a
 * StyleApplyTask and passes that to the root's scheduler through runGuarded.
 */
package com.apptimize;

import java.util.List;

class StyleUpdateTask extends AbstractTask {

    final ScreenRoot viewHolder;
    final Integer styleVersion;
    final List styles;

    StyleUpdateTask(ScreenRoot viewHolder_, Integer integer, List list) {
        viewHolder = viewHolder_;
        styleVersion = integer;
        styles = list;
    }

    @Override
    public void run() {
        viewHolder.scheduler.runGuarded(new StyleApplyTask(this));
    }
}
