package com.apptimize;

import android.view.ViewTreeObserver;

/**
 * Called when a view scrolls.
 *
 * Simply forwards the notification to the holder's scroll tracker.
 */
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    final ScreenRoot holder;

    ScrollListener(ScreenRoot holder) {
        this.holder = holder;
    }

    public void onScrollChanged() {
        holder.scrollTracker.handleScroll();
    }
}
