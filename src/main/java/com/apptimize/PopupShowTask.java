/*
 * Activity task that reports a popup built by the holder and attaches it to the root view, or
 * reports a fallback when the activity is not tracked.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupShowTask extends NamedComponent {
    final ScreenRoot holder;
    final View root;
    final Object popup;

    PopupShowTask(ScreenRoot holder, Object popup, View root) {
        super();
        this.holder = holder;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void run(Activity activity) {
        // For a tracked activity the popup is built twice, once for the report and once to attach;
        // when breakFlag is 0 the method returns right after attaching.
        if (holder.isTracking(activity)) {
            holder.tracker.report(holder.buildPopup(activity, popup, root).describe());
            holder.attachPopup(holder.buildPopup(activity, popup, root), root);
            if (ScreenRoot.breakFlag == 0) return;
        }
        // Untracked activities get a fallback description in the report and a null popup attached
        // to the root.
        holder.tracker.report(holder.buildFallback(activity, popup));
        holder.attachPopup(null, root);
    }

}
