/*
 * Applies the stored override for one binding to one view again, marking the binder as updating
 * while it writes.
 */
package com.apptimize;

import android.view.View;

/**
 * Writes a binding's override again after the app set the property.
 */
class ViewTask extends AbstractTask {
    private final ViewBinder binder;
    private final ViewPropertyBinding<?, ?, ?> binding;
    private final View view;

    ViewTask(ViewBinder binder, ViewPropertyBinding<?, ?, ?> binding, View view) {
        this.binder = binder;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        // Restoring the earlier flag rather than false keeps an enclosing update marked when this
        // runs inside one, and the finally restores it even if the write throws.
        boolean previous = binder.updating;
        binder.updating = true;
        try {
            binding.writeValue(view, binder.overrides.get(binding));
        } finally {
            binder.updating = previous;
        }
    }
}
