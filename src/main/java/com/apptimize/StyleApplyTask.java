/*
 * Applies a finished StyleUpdateTask to its screen. It records the update's styles as the screen's
 * current state, reloads the layout with what the store makes of them, and then runs the listener
 * notification in place.
 */
package com.apptimize;

import java.util.List;

/**
 * Gives a screen the changes of an update, with the dashboard's live ones, and tells its listeners.
 */
class StyleApplyTask extends AbstractTask {
    private final StyleUpdateTask update;

    StyleApplyTask(StyleUpdateTask update) {
        this.update = update;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        ScreenRoot screen = update.viewHolder;
        screen.currentState = update.styles;
        screen.layoutHandler.reload(screen.store.apply((List<ExperimentInfo>) update.styles));
        new ListenerNotifyTask(new ListenerHolder(screen)).run();
    }
}
