/*
 * Forwards view events to a ScreenRoot holder: activity, change and removal events go to the
 * matching holder handler, added events are ignored, and view events apply the holder's state to
 * the view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ActivityViewListener implements ViewEventListener {
    final ScreenRoot holder;

    ActivityViewListener(final ScreenRoot holder) {
        super();
        this.holder = holder;
    }

    @Override
    public void onActivity(final Object component, final Activity activity) {
        holder.handleActivity(component, activity);
    }

    @Override
    public void onAdded(final Object component) {
    }

    @Override
    public void onChanged(final Object component) {
        holder.handleChanged(component);
    }

    @Override
    public void onRemoved(final Object component) {
        holder.handleRemoved(component);
    }

    @Override
    public void onView(final Object component, final View view) {
        // A null view is skipped; otherwise the view id for the same component comes from the
        // holder's viewTracker before the state is applied.
        if (view != null) {
            holder.applyToView(component, view, holder.viewTracker.getViewId(component));
        }
    }
}
