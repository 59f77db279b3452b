package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupShowTask extends NamedComponent {
    final ViewHolder holder;
    final View root;
    final Popup popup;

    PopupShowTask(ViewHolder holder, Popup popup, View root) {
        super();
        this.holder = holder;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void run(Activity activity) {
        if (holder.isTracking(activity)) {
            holder.events.report(holder.buildPopup(activity, popup, root).describe());
            holder.attachPopup(holder.buildPopup(activity, popup, root), root);
            if (ViewHolder.flowState == 0) return;
        }
        holder.events.report(holder.buildFallback(activity, popup));
        holder.attachPopup(null, root);
    }

}
