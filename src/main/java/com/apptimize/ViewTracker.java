/*
 * Registers hooks on Android view classes, each listener holding a reference back to this tracker.
 * The constructor takes the dispatcher from the BinderFactory and checks for one class, posting
 * CLASS_UNAVAILABLE if it is absent. It then loads four classes through the given ClassLoader and
 * registers an AdapterItemListener on a method taking (ViewGroup, int) in each. trackView later
 * attaches a ViewAttachListener to trackable views. Observers are collected in listeners, and view
 * ids are looked up in a weak map.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewTracker {
    static final String TAG = ViewTracker.class.getSimpleName();

    /** Encoded string table, decoded once when the class is loaded. */
    private static final String[] STRINGS = decodeAll(
            "", "", "", "", "", "", "", "", "", "", "");

    /**
     * Garbage collection is made possible by using a WeakHashMap.
     */
    final Map<Object, Integer> viewIds = new WeakHashMap<>();
    /**
     * Copy-on-write, so observers can be added while another thread iterates, without
     * ConcurrentModificationException.
     */
    final List<Observer> listeners = new CopyOnWriteArrayList<>();
    BinderFactory provider;
    ActivityDispatcher manager;

    private boolean warned = false;
    private boolean initialized = false;

    private static String[] decodeAll(final String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ keyAt(j));
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    private static int keyAt(final int index) {
        switch (index % 5) {
            case 0:
                return 121;
            case 1:
                return 56;
            case 2:
                return 99;
            case 3:
                return 48;
            default:
                return 41;
        }
    }

    /**
     * The class is looked up with Class.forName, not with the ClassLoader given to the
     * constructor.
     */
    private static void checkAvailability(final SettingsProvider tracker) {
        // A missing class is tolerated: it is reported and the rest of the SDK keeps working.
        try {
            Class.forName(STRINGS[2]);
            Logger.info(TAG, STRINGS[1]);
        } catch (final ClassNotFoundException classGetChildNotFound) {
            tracker.getContext().postEvent(EventType.CLASS_UNAVAILABLE);
        }
    }

    public ViewTracker(BinderFactory provider, ClassLoader classLoader, SettingsProvider tracker) {
        this.provider = provider;
        manager = this.provider.getDispatcher();
        // The outcome of the check does not stop hook installation.
        ViewTracker.checkAvailability(tracker);
        installHooks(classLoader);
    }

    public static boolean isTrackable(View view) {
        return ViewUtils.isInstanceOf(view, STRINGS[7]);
    }

    /**
     * Synchronized, so concurrent calls register their hooks one at a time; views that fail
     * isTrackable are ignored.
     */
    public synchronized void trackView(View view) {
        if (isTrackable(view)) {
            HookRegistry.registerAllNamed(view.getClass(), STRINGS[10], new ViewAttachListener(this));
        }
    }

    private void installHooks(ClassLoader classLoader) {
        // The flag makes installHooks run at most once for this instance.
        if (initialized) {
            return;
        }
        initialized = true;
        final String[] hookedClasses = new String[]{
                STRINGS[5],
                STRINGS[6],
                STRINGS[4],
                STRINGS[3]
        };
        // Each class is tried on its own, so one that fails to load does not keep the others from
        // being hooked.
        for (final String clazz : hookedClasses) {
            try {
                hookViewMethods(classLoader.loadClass(clazz));
            } catch (final ClassNotFoundException classNotSupported) {
                // Skip classes that cannot be loaded.
            }
        }
    }

    private void hookViewMethods(final Class<?> clazz) {
        try {
            // Each class gets a fresh AdapterItemListener, and all of them point back to this
            // tracker.
            HookRegistry.registerOnceChecked(ViewUtils.findMethod(clazz, STRINGS[9],
                    ViewGroup.class, int.class),
                    new AdapterItemListener(this));
        } catch (final NoSuchMethodException noSuchMethod) {
            // A missing method logs an error every time, but the warning only once per tracker.
            warnOnce();
            Logger.error(TAG, STRINGS[8], noSuchMethod);
        }
    }

    public void addListener(final Observer listener) {
        listeners.add(listener);
    }

    /**
     * Returns null for objects never recorded or already dropped from the weak map.
     */
    public Integer getViewId(final Object obj) {
        return viewIds.get(obj);
    }

    private void warnOnce() {
        // The warning is logged only the first time.
        if (!warned) {
            Logger.warn(TAG, STRINGS[0]);
            warned = true;
        }
    }
}
