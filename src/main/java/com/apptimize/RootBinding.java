/*
 * Keeps the root of one screen's binding tree. The constructor makes a selector for the given
 * class and filters the core's current experiment infos through it into state; reload repeats this
 * and lays the tree out again. onLayout, onPause and describe all do their work inside the
 * dispatcher's runGuarded. The root's only child is the binder the factory creates for the content
 * view; until the first onLayout it is null and the tree is empty.
 */
package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root of a screen's binding tree: the visual changes whose path starts at the screen's Activity, and the
 * binding node of its content view.
 */
class RootBinding implements BindingNode {
    static final String ACTIVITY = "activity";

    private final Selector screen;
    private final View content;
    private final ApptimizeCore core;
    private final BinderFactory factory;
    private final ActivityDispatcher dispatcher;
    private final MatchSet changes = MatchSet.empty();
    private MatchSet state = MatchSet.empty();
    private BindingCallbacks binder;

    RootBinding(Class<?> activityClass, View content, ApptimizeCore core, BinderFactory factory,
                ActivityDispatcher dispatcher) {
        this.screen = SelectorFactory.create(activityClass, ACTIVITY, null);
        this.content = content;
        this.core = core;
        this.factory = factory;
        this.dispatcher = dispatcher;
        // Taking the changes here gives state a value before any layout happens.
        takeChanges(core.getExperimentInfos());
    }

    private void takeChanges(List<ExperimentInfo> infos) {
        changes.accumulate(infos);
        // state is replaced each time by the accumulated changes filtered for this screen's
        // selector with a fresh BindingContext.
        state = changes.filter(screen, new BindingContext());
    }

    // The experiments changed: the tree takes the changes that now stand.
    void reload(List<ExperimentInfo> infos) {
        takeChanges(infos);
        // Laying out again after taking the changes is what carries the new state to the views.
        onLayout();
    }

    // The layout is done: the tree follows the views.
    void onLayout() {
        dispatcher.runGuarded(new AbstractTask() {
            @Override
            public void run() {
                // Every layout pass creates a new binder for the content view at position 0,
                // replacing the previous tree.
                binder = factory.createBinder(content, RootBinding.this, 0);
                // Each node, parents first, takes the children it has now.
                Set<BindingNode> resumed = new HashSet<BindingNode>();
                // The LinkedHashSet keeps discovery order, so nodes found earlier, the parents,
                // start before their children.
                Set<BindingNode> found = new LinkedHashSet<BindingNode>();
                found.add(binder);
                // The loop ends when a pass finds no node it hasn't started: e.g. R starts,
                // collectInto adds A and B, the next pass starts both, and if nothing new appears
                // both sets hold three nodes.
                while (resumed.size() < found.size()) {
                    for (BindingNode node : new ArrayList<BindingNode>(found)) {
                        // add is false for a node already started, so each node starts once per
                        // layout pass.
                        if (resumed.add(node)) {
                            new NodeStartTask(RootBinding.this, (BindingCallbacks) node).run();
                        }
                    }
                    binder.collectInto(found);
                }
            }
        });
    }

    // The screen goes from the front: each node's actions for that moment run.
    void onPause() {
        dispatcher.runGuarded(new AbstractTask() {
            @Override
            public void run() {
                Set<BindingNode> nodes = new LinkedHashSet<BindingNode>();
                // collectInto yields the binder and its descendants; before the first layout it
                // yields nothing, so nothing is finished.
                collectInto(nodes);
                for (BindingNode node : nodes) {
                    new NodeFinishTask(RootBinding.this, (BindingCallbacks) node).run();
                }
            }
        });
    }

    // Items that scroll into view take their changes as after a layout.
    void handleScroll() {
        onLayout();
    }

    // The tree as the dashboard reads it, described on the dispatching thread; null when it can't be.
    JSONObject describe() {
        // The one-slot array carries the task's result out; it stays null when toJson throws.
        JSONObject[] tree = new JSONObject[1];
        dispatcher.runGuarded(new AbstractTask() {
            @Override
            public void run() {
                try {
                    tree[0] = toJson();
                } catch (JSONException e) {
                    Logger.error(ActivityDispatcher.TAG, "Can't describe the screen's views", e);
                }
            }
        });
        return tree[0];
    }

    @Override
    public MatchSet getState() {
        return state;
    }

    @Override
    public List<Selector> getViews() {
        // The path from the root holds only the screen's selector, in a new list on every call.
        List<Selector> path = new ArrayList<Selector>();
        path.add(screen);
        return path;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Before the first layout there is no binder, and the description is an empty object.
        return binder == null ? new JSONObject() : binder.toJson();
    }

    @Override
    public void collectInto(Set<BindingNode> result) {
        // The root adds its binder and the binder's nodes, but not itself.
        if (binder != null) {
            result.add(binder);
            binder.collectInto(result);
        }
    }

    @Override
    public void refreshFrom(boolean force, Set<BindingNode> marked) {
        // Before the first layout there is no binder, so nothing is refreshed.
        if (binder != null) {
            binder.refreshFrom(force, marked);
        }
    }
}
