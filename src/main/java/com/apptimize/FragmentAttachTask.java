/*
 * Attaches a fragment's content view to a root view when fragment filtering allows it, and
 * otherwise detaches the fragment and clears the root. The fragment is passed to the tracker first
 * in every case.
 */
package com.apptimize;

import android.view.View;

class FragmentAttachTask extends AbstractTask {

    final Object fragment;
    final ScreenRoot viewHolder;
    final Integer pageAdapterPosition;
    final View root;

    FragmentAttachTask(ScreenRoot viewHolder_, Object fragment_, View view, Integer pageAdapterPosition_) {
        viewHolder = viewHolder_;
        fragment = fragment_;
        root = view;
        pageAdapterPosition = pageAdapterPosition_;
    }

    @Override
    public void run() {
        viewHolder.tracker.track(fragment);

        // The map returns null for a fragment with no entry, and null counts the same as false in
        // the test below.
        Boolean valid = viewHolder.enabledFragments.get(fragment);

        // If filtering is on and the fragment has no entry or is disabled, no view is created and
        // control goes straight to the detach path.
        if(!viewHolder.filterFragments
        || valid!=null && valid.booleanValue()) {
            View contentView = ScreenRoot.createView(viewHolder, fragment, root, pageAdapterPosition);
            ScreenRoot.attachView(viewHolder, contentView, root);
            // The task returns here only when ScreenRoot.breakFlag is 0; with any other value it
            // continues into the detach steps after attaching.
            if(ScreenRoot.breakFlag == 0) {
                return;
            }
        }

        ScreenRoot.detachFragment(viewHolder, fragment, pageAdapterPosition);
        // Attaching null clears the root after the fragment is detached.
        ScreenRoot.attachView(viewHolder, null, root);
    }
}
