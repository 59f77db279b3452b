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
    public void onActivity(final Object o, final Activity activity) {
        holder.handleActivity(o, activity);
    }

    @Override
    public void onAdded(final Object o) {
    }

    @Override
    public void onChanged(final Object o) {
        holder.handleChanged(o);
    }

    @Override
    public void onRemoved(final Object o) {
        holder.handleRemoved(o);
    }

    @Override
    public void onView(final Object o, final View view) {
        if (view != null) {
            holder.applyToView(o, view, holder.viewTracker.getViewId(o));
        }
    }
}
