package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * One Activity's screen as the SDK changes it: each time its layout is done, it scrolls or the experiments change,
 * the visual changes of the running experiments are applied to its views.
 */
class ScreenRoot {
    private static final Map<Activity, WeakReference<ScreenRoot>> screens =
            new WeakHashMap<Activity, WeakReference<ScreenRoot>>();

    final ScreenTracker tracker = new ScreenTracker();
    final RootBinding layoutHandler;
    final RootBinding scrollTracker;

    private ScreenRoot(Activity activity, View content, ActivityDispatcher dispatcher, ApptimizeCore core,
                       ImageLoader images) {
        BinderFactory factory = new BinderFactory(new PropertyResolver(content, images), dispatcher,
                new IdSetter(this));
        layoutHandler = new RootBinding(activity.getClass(), content, core, factory, dispatcher);
        scrollTracker = layoutHandler;
    }

    // Follows the activity's layouts, once.
    static void attach(Activity activity, ActivityDispatcher dispatcher, ApptimizeCore core, ImageLoader images) {
        View content = activity.findViewById(android.R.id.content);
        if (content == null || screens.containsKey(activity)) {
            return;
        }
        ScreenRoot screen = new ScreenRoot(activity, content, dispatcher, core, images);
        screens.put(activity, new WeakReference<ScreenRoot>(screen));
        content.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener2(screen));
        content.getViewTreeObserver().addOnScrollChangedListener(new ScrollListener(screen));
        core.addProcessedListener(new Reloader(core, screen));
    }

    private static ScreenRoot of(Activity activity) {
        WeakReference<ScreenRoot> reference = screens.get(activity);
        return reference == null ? null : reference.get();
    }

    static void pause(Activity activity) {
        ScreenRoot screen = of(activity);
        if (screen != null) {
            screen.layoutHandler.onPause();
        }
    }

    // The screen's binding tree as the dashboard reads it, or null for a screen the SDK doesn't follow.
    static JSONObject describe(Activity activity) {
        ScreenRoot screen = of(activity);
        return screen == null ? null : screen.layoutHandler.describe();
    }

    void reload() {
        layoutHandler.reload();
    }

    // Reloads the screen while it lives; the screen's views keep it, so the SDK doesn't.
    private static final class Reloader implements Apptimize.OnExperimentsProcessedListener {
        private final ApptimizeCore core;
        private final WeakReference<ScreenRoot> screen;

        Reloader(ApptimizeCore core, ScreenRoot screen) {
            this.core = core;
            this.screen = new WeakReference<ScreenRoot>(screen);
        }

        @Override
        public void onExperimentsProcessed() {
            ScreenRoot root = screen.get();
            if (root == null) {
                core.removeProcessedListener(this);
            } else {
                new ReloadTask(root).run();
            }
        }
    }
}
