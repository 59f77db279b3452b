/*
 * For each modification in the binder's state, finds the view's binding for the modification's key
 * and records the value as that binding's override. A ViewTask writes the view only when its
 * current value differs.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * Writes the modifications that reach a view into its properties, and keeps them as its overrides.
 */
class ApplyModificationsTask extends AbstractTask {
    private final ViewBinder binder;
    private final View view;

    ApplyModificationsTask(ViewBinder binder, View view) {
        this.binder = binder;
        this.view = view;
    }

    @Override
    public void run() {
        for (Modification modification : binder.state.getModifications()) {
            ViewPropertyBinding<?, ?, ?> binding = binder.config.findBinding(view, modification.getKey());
            if (binding == null) {
                Logger.warn(ViewBinder.TAG, "No property " + modification.getKey() + " on " + view.getClass());
                continue;
            }
            // The override is recorded before the comparison, so it is kept even when the view
            // already shows the value or when reading the view fails.
            binder.overrides.put(binding, modification.getValue());
            try {
                // Equal values skip the write, so a view already at the target value is left
                // alone. A read failure is logged, and the loop goes on to the next modification.
                if (!JsonHelper.valuesEqual(binding.readValue(view), modification.getValue())) {
                    new ViewTask(binder, binding, view).run();
                }
            } catch (JSONException e) {
                Logger.error(ViewBinder.TAG, "Can't read " + binding.getName(), e);
            }
        }
    }
}
