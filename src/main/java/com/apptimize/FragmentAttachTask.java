package com.apptimize;

import android.view.View;

class FragmentAttachTask extends AbstractTask {

    final Object fragment;
    final ViewHolder viewHolder;
    final Integer pageAdapterPosition;
    final View root;

    FragmentAttachTask(ViewHolder viewHolder_, Object fragment_, View view, Integer pageAdapterPosition_) {
        viewHolder = viewHolder_;
        fragment = fragment_;
        root = view;
        pageAdapterPosition = pageAdapterPosition_;
    }

    @Override
    public void run() {
        viewHolder.fragmentTracker.track(fragment);

        Boolean valid = (Boolean) viewHolder.enabledFragments.get(fragment);

        if(!viewHolder.filterFragments
        || valid!=null && valid.booleanValue()) {
            View contentView = ViewHolder.createView(viewHolder, fragment, root, pageAdapterPosition);
            ViewHolder.attachView(viewHolder, contentView, root);
            if(ViewHolder.breakFlag == 0) {
                return;
            }
        }

        ViewHolder.detachFragment(viewHolder, fragment, pageAdapterPosition);
        ViewHolder.attachView(viewHolder, null, root);
    }
}
