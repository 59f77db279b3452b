/*
 * Creates or reuses the binding node for a view. Nodes are cached in a WeakHashMap keyed by view,
 * so a view gets one node for as long as it lives. A new node starts the screen tracking the view
 * and, if the view is an AdapterView with an adapter, registers a listener that refreshes the
 * node. A reused node only receives its new parent, index and list position.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes the binding node of each view of a screen, one per view: a view seen again keeps its node, which is
 * given its new parent and place. An item of a list is placed by its position in the list's adapter.
 */
class BinderFactory {
    private final PropertyResolver resolver;
    private final ActivityDispatcher dispatcher;
    private final IdSetter idSetter;
    /**
     * Weak keys let an entry go once its view is no longer referenced elsewhere.
     */
    private final Map<View, BindingCallbacks> binders = new WeakHashMap<View, BindingCallbacks>();

    BinderFactory(PropertyResolver resolver, ActivityDispatcher dispatcher, IdSetter idSetter) {
        this.resolver = resolver;
        this.dispatcher = dispatcher;
        this.idSetter = idSetter;
    }

    PropertyResolver getPropertyResolver() {
        return resolver;
    }

    ActivityDispatcher getDispatcher() {
        return dispatcher;
    }

    IdSetter getIdSetter() {
        return idSetter;
    }

    boolean canBind(View view) {
        return view != null;
    }

    BindingCallbacks createBinder(View view, BindingNode parent, int index) {
        BindingCallbacks binder = binders.get(view);
        // Only a view whose parent is an AdapterView gets a position, taken from the adapter.
        Integer position = view.getParent() instanceof AdapterView
                ? ((AdapterView<?>) view.getParent()).getPositionForView(view) : null;
        // A cached list item is given its current adapter position before reuse, because rows are
        // placed by position and not by index.
        if (binder instanceof IndexedViewBinder) {
            ((IndexedViewBinder) binder).setVariant(position);
        }
        if (binder != null) {
            // A reused node gets its new parent and index but is not started or created again.
            binder.addChild(parent, index);
            return binder;
        }
        // Example: a row at adapter position 3 becomes an IndexedViewBinder with position 3
        // whatever its index, while any other view becomes a ViewBinder at its index.
        binder = position != null ? new IndexedViewBinder(view, parent, position, this)
                : new ViewBinder(view, parent, index, this);
        binders.put(view, binder);
        // The screen follows the view's children, and an adapter's items as the adapter makes them.
        ScreenRoot screen = idSetter.viewHolder;
        screen.viewTracker.trackView(view);
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            final BindingCallbacks node = binder;
            // The lambda ignores its state argument and runs a refresh task for this node.
            screen.listeners.put(((AdapterView<?>) view).getAdapter(),
                    state -> new AdapterViewRefreshTask(this, node).run());
        }
        // onStart and onCreate run in that order, and only for a newly created node.
        binder.onStart();
        binder.onCreate();
        return binder;
    }
}
