package com.apptimize;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes the binding node of each view of a screen, one per view: a view seen again keeps its node, which is
 * given its new parent and place.
 */
class BinderFactory {
    private final PropertyResolver resolver;
    private final ActivityDispatcher dispatcher;
    private final IdSetter idSetter;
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
        if (binder != null) {
            binder.addChild(parent, index);
            return binder;
        }
        binder = new ViewBinder(view, parent, index, this);
        binders.put(view, binder);
        binder.onStart();
        return binder;
    }
}
