/*
 * Ties one Activity's content view to the visual changes of the running experiments. attach makes
 * at most one ScreenRoot per Activity, keeps it weakly, and adds layout and scroll listeners on
 * the view tree, a processed listener that reloads it, and a completion callback on the core. The
 * constructor builds a single RootBinding used as both layoutHandler and scrollTracker, a
 * BinderFactory shared with fragments and popups, and method hooks for Fragment.onViewCreated and
 * PopupWindow.showAtLocation. Components and popups add their views to the same tree or to popup
 * trees and lay it out again.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * One Activity's screen as the SDK changes it: each time its layout is done, it scrolls or the experiments change,
 * the visual changes of the running experiments are applied to its views.
 */
class ScreenRoot {
    /**
     * Weak keys let a finished Activity be collected, and the WeakReference values keep the map
     * from holding the screen, whose views would otherwise keep the key reachable.
     */
    private static final Map<Activity, WeakReference<ScreenRoot>> screens =
            new WeakHashMap<Activity, WeakReference<ScreenRoot>>();

    // Read by the branches of the screen's tasks; 0.
    static int breakFlag;

    final ScreenTracker tracker = new ScreenTracker();
    final RootBinding layoutHandler;
    /**
     * The same object as layoutHandler, so scrolling and layout update one tree.
     */
    final RootBinding scrollTracker;
    final ActivityDispatcher scheduler;
    final BinderFactory factory;
    final ApptimizeCore core;
    final ViewTracker viewTracker;
    // The listeners of the adapters on the screen, by adapter.
    final Map<Object, Listener> listeners = new WeakHashMap<Object, Listener>();
    /**
     * Per component, whether it belongs to the Activity this screen follows; weak keys let
     * collected components drop out.
     */
    final Map<Object, Boolean> enabledFragments = new WeakHashMap<Object, Boolean>();
    boolean filterFragments;
    Object currentState;
    final LiveChangeStore store = new LiveChangeStore();
    // Between a reload and the core's completion callback.
    boolean pending;
    /**
     * Incremented by every reload and passed to StyleUpdateTask, so each reload carries a larger
     * number than the one before.
     */
    private int styleVersion;
    /**
     * One instance per screen, so detach removes exactly the callback attach added.
     */
    private final CompletionCallback completion = new CompletionCallback(this);

    private ScreenRoot(Activity activity, View content, ActivityDispatcher dispatcher, ApptimizeCore core,
                       ImageLoader images) {
        scheduler = dispatcher;
        this.core = core;
        factory = new BinderFactory(new PropertyResolver(content, images), dispatcher, new IdSetter(this));
        layoutHandler = new RootBinding(activity.getClass(), content, core, factory, dispatcher);
        scrollTracker = layoutHandler;
        viewTracker = new ViewTracker(factory, activity.getClassLoader(), Apptimize.sdkInfo);
        viewTracker.addListener(new ObjectChangeListener(this));
        // Fragments and popups are heard through method hooks; the hook registry refuses them where it can't hook.
        final ViewEventListener fragments = new ActivityViewListener(this);
        HookRegistry.registerMethodListener(new MethodListener() {
            @Override
            void onInvoke(Method method, Object fragment, Object[] arguments, Object result) {
                // arguments[0] is the View parameter of onViewCreated, matching the signature
                // registered below.
                fragments.onView(fragment, (View) arguments[0]);
            }
        }, android.app.Fragment.class, "onViewCreated", View.class, Bundle.class);
        HookRegistry.registerMethodListener(new MethodListener() {
            @Override
            void onInvoke(Method method, Object popup, Object[] arguments, Object result) {
                // The popup is the receiver of showAtLocation; its content view is read and the
                // task runs with the Activity through the dispatcher.
                scheduler.runWithActivity(new PopupShowTask(ScreenRoot.this, popup,
                        ((PopupWindow) popup).getContentView()));
            }
        }, PopupWindow.class, "showAtLocation", View.class, int.class, int.class, int.class);
    }

    static void setPending(ScreenRoot screen, boolean pending) {
        screen.pending = pending;
    }

    // Follows the activity's layouts, once; the screen, or null for an Activity with no content.
    static ScreenRoot attach(Activity activity, ActivityDispatcher dispatcher, ApptimizeCore core,
                             ImageLoader images) {
        View content = activity.findViewById(android.R.id.content);
        // A second attach returns the existing screen, so listeners are added only once; an
        // Activity without a content view gets null unless it was attached before.
        if (content == null || screens.containsKey(activity)) {
            return of(activity);
        }
        ScreenRoot screen = new ScreenRoot(activity, content, dispatcher, core, images);
        screens.put(activity, new WeakReference<ScreenRoot>(screen));
        content.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(screen));
        content.getViewTreeObserver().addOnScrollChangedListener(new ScrollListener(screen));
        // Reloader holds the screen only weakly and takes itself off the core once the screen is
        // gone.
        core.addProcessedListener(new Reloader(core, screen));
        core.addCallback(screen.completion);
        return screen;
    }

    // The Activity is gone: the core keeps no callback of its screen.
    static void detach(Activity activity) {
        ScreenRoot screen = of(activity);
        if (screen != null) {
            // Only the completion callback is removed here; the view tree listeners stay on the
            // content view.
            screen.core.callbacks.remove(screen.completion);
        }
    }

    private static ScreenRoot of(Activity activity) {
        WeakReference<ScreenRoot> reference = screens.get(activity);
        // Null both for an Activity never attached and for one whose screen has been collected.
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

    // The screen takes the core's changes anew.
    void reload() {
        // pending is set before the task runs, so it is already true while the update applies.
        pending = true;
        // The pre-increment gives the first reload version 1.
        new StyleUpdateTask(this, ++styleVersion, core.getExperimentInfos()).run();
    }

    Collection<Listener> getListeners() {
        return listeners.values();
    }

    boolean isTracking(Activity activity) {
        // True only when the given Activity maps to this very screen.
        return of(activity) == this;
    }

    // A component tied to the screen's Activity may take changes.
    void handleActivity(Object component, Activity activity) {
        // A component of another Activity is stored as false, not left out.
        enabledFragments.put(component, isTracking(activity));
    }

    void handleChanged(Object component) {
        // Any change lays out the whole tree again, not only the component's part.
        layoutHandler.onLayout();
    }

    void handleRemoved(Object component) {
        enabledFragments.remove(component);
    }

    void applyToView(Object component, View view, Integer position) {
        new FragmentAttachTask(this, component, view, position).run();
    }

    // The component's view joins the screen's binding tree.
    static View createView(ScreenRoot screen, Object component, View root, Integer position) {
        // A null position becomes 0, the binder joins under the root binding, and the root view is
        // returned as given.
        screen.factory.createBinder(root, screen.layoutHandler, position == null ? 0 : position);
        return root;
    }

    static void attachView(ScreenRoot screen, View view, View root) {
        screen.layoutHandler.onLayout();
    }

    static void detachFragment(ScreenRoot screen, Object component, Integer position) {
        screen.enabledFragments.remove(component);
    }

    // A popup's views as a binding tree of their own.
    RootBinding buildPopup(Activity activity, Object popup, View root) {
        // The popup gets its own RootBinding, built from the popup's class rather than an Activity
        // class, sharing the screen's core, factory and dispatcher.
        return new RootBinding(popup.getClass(), root, core, factory, scheduler);
    }

    void attachPopup(RootBinding popup, View root) {
        // A null popup tree is ignored.
        if (popup != null) {
            popup.onLayout();
        }
    }

    // What the dashboard is told of a popup on a screen the SDK doesn't follow.
    JSONObject buildFallback(Activity activity, Object popup) {
        // Always an empty object.
        return new JSONObject();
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
            // The reference is read once, so the screen stays reachable for the rest of the call.
            ScreenRoot root = screen.get();
            if (root == null) {
                core.removeProcessedListener(this);
            } else {
                new ReloadTask(root).run();
            }
        }
    }
}
