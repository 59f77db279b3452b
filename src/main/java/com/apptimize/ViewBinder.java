/*
 * Ties one weakly held Android view to a BindingNode: a selector built from the view is matched
 * against the node's state, and the resulting MatchSet's change values and actions go to an
 * IdSetter. Child binders come from the BinderFactory for each bindable child of a ViewGroup.
 * Lifecycle callbacks drive it: onStart and onResume rebuild the children, onStop recomputes and
 * applies state, onDestroy freezes snapshot and index. Stored property overrides are written back
 * to the view on the main thread, with the updating flag and inProgress set guarding against
 * re-entry. It can also describe the view, its properties and its children as JSON.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinder implements BindingCallbacks
{
    static final String TAG = ViewBinder.class.getSimpleName();
    private static final String[] STRINGS = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode("")
    };

    /**
     * Weak, so the view can be collected; every method that needs it checks for null and then
     * returns an empty or no-op result.
     */
    private final WeakReference<View> viewRef;
    private BindingNode snapshot;
    /**
     * True while applyOverrides writes to the view, so registerMethod ignores the interceptions
     * those writes set off.
     */
    boolean updating = false;
    /**
     * Bindings being handled by registerMethod right now; a second call for the same binding
     * returns at once instead of recursing.
     */
    private Set<ViewPropertyBinding<?, ?, ?>> inProgress = new HashSet<>();
    /**
     * Set by onDestroy; afterwards addChild keeps the old snapshot and index, and refreshFrom does
     * nothing unless forced.
     */
    private boolean frozen = false;

    private Integer index;
    MatchSet state;
    private Integer version = null;
    private List<Action> actions = new ArrayList<>();
    Map<ViewPropertyBinding<?, ?, ?>, Object> overrides;
    private List<BindingCallbacks> children;

    final PropertyResolver config;
    private final IdSetter eventSink;
    private final BinderFactory builder;
    private final ActivityDispatcher scheduler;

    // Decodes an entry of the obfuscated string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Same position-keyed XOR as the other binder, with its own five keys.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Computes no state and builds no children; state starts as an empty MatchSet until onStop or
     * onStart runs.
     */
    public ViewBinder(View view, BindingNode snapshot, Integer index,
                      BinderFactory builder) {
        this.viewRef = new WeakReference<>(view);
        this.snapshot = snapshot;
        this.index = index;
        this.overrides = new HashMap<>();
        this.builder = builder;
        this.config = builder.getPropertyResolver();
        this.scheduler = builder.getDispatcher();
        this.eventSink = builder.getIdSetter();
        this.children = new ArrayList<>();
        this.state = MatchSet.empty();

    }

    @Override
    public void onStart() {
        // Applies the new state to the old children first, then replaces them with a fresh list.
        this.onStop();
        this.children = this.collectChildren();
    }

    @Override
    public void addChild(BindingNode snapshot, Integer index) {
        // When frozen the node and index stay as they were, but state is still recomputed.
        if (!this.frozen) {
            this.snapshot = snapshot;
            this.index = index;
        }
        this.onStop();
    }

    @Override
    public void onDestroy() {
        this.frozen = true;
    }

    private MatchSet computeState() {
        View view = this.viewRef.get();
        // A collected view yields an empty set, which applyState then treats as a change only if
        // the current state is not empty.
        if (view == null) {
            return MatchSet.empty();
        }

        return this.snapshot.getState().match(this.createSelector(view), new BindingContext(this.config, view, this.overrides));
    }

    @Override
    public void onStop() {
        this.applyState(this.computeState());
    }

    private void applyState(MatchSet next) {
        // Going from empty to empty does nothing: no trace, no child notification, no events.
        if (this.state.isEmpty() && next.isEmpty()) {
            return;
        }

        final View view = this.viewRef.get();
        // Logs the index and the size of the old state, before it is replaced.
        TraceLog.traceWithValue(STRINGS[3] + this.index + STRINGS[2] + this.state.collectAll().size(), view);
        // Assigned before children are told, so anything reading getState during their onStop sees
        // the new set.
        this.state = next;

        for (BindingCallbacks child : this.children) {
            child.onStop();
        }

        // Every change in the new state is pushed to the IdSetter, in the order collectAll
        // returns.
        for (ChangeEntry change : this.state.collectAll()) {
            TraceLog.traceWithValue(STRINGS[1], change);
            this.eventSink.set(change.getValue());
        }
        // Actions are kept for onPause and onCreate; version becomes the new set's first key.
        this.actions = this.state.getActions();
        this.registerListener();
        this.version = next.firstKey();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return this.buildJson();
    }

    protected List<BindingCallbacks> collectChildren() {
        List<BindingCallbacks> result = new ArrayList<>();
        final View view = this.viewRef.get();
        if (view == null) {
            return result;
        }

        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0, size = group.getChildCount(); i < size; i++) {
                View child = group.getChildAt(i);
                // Skipped children still use up a position, so i is the index in the group, not in
                // the result: an unbindable child at 0 and a bindable one at 1 gives a single
                // binder with index 1.
                if (!this.builder.canBind(child)) {
                    continue;
                }
                result.add(this.builder.createBinder(group.getChildAt(i), this, i));
            }
        }

        return result;
    }

    @Override
    public void onResume() {
        // The old list is kept so its binders can be refreshed against the set of nodes reachable
        // in the new tree.
        final List<BindingCallbacks> previous = this.children;
        this.children = this.collectChildren();

        Set<BindingNode> markedNodes = new HashSet<>();
        this.collectInto(markedNodes);

        for (BindingCallbacks child : previous) {
            child.refreshFrom(false, markedNodes);
        }
    }

    @Override
    public void collectInto(Set<BindingNode> result) {
        // Fills the set depth first, each child before its own descendants.
        for (BindingCallbacks child : this.children) {
            result.add(child);
            child.collectInto(result);
        }
    }

    private JSONObject buildJson() throws JSONException {
        // The scheduler check runs before anything else, even when the view is gone.
        this.scheduler.assertActive();
        View view = this.viewRef.get();
        if (view == null) {
            return new JSONObject();
        }

        JSONObject result = this.describeView(view);
        JSONArray config = this.config.describeProperties(view);

        // Puts a value into each property entry before it is attached to the result.
        this.fillValues(view, config);

        // An empty property list is only warned about; the JSON is still built.
        if (config.length() == 0) {
            Logger.warn(ViewBinder.TAG, STRINGS[6] + view.getClass().getName());
        }

        JSONArray children = new JSONArray();
        for (BindingCallbacks child : this.children) {
            JSONObject json = child.toJson();
            children.put(json);
        }

        result.put(STRINGS[5], children);
        result.put(STRINGS[4], config);
        return result;
    }

    private void fillValues(View view, JSONArray items) throws JSONException {
        for (int i = 0, size = items.length(); i < size; i++) {
            JSONObject entry = items.getJSONObject(i);
            // Each entry names its property; the name picks the binding used as the key into
            // overrides.
            String value = entry.optString(STRINGS[22]);

            ViewPropertyBinding<?, ?, ?> binding = this.config.findBinding(view, value);
            Object override;
            // containsKey rather than a null check, so a stored null override still wins over the
            // entry's own value.
            if (this.overrides.containsKey(binding)) {
                override = this.overrides.get(binding);
            } else {
                override = entry.opt(STRINGS[20]);
            }
            entry.put(STRINGS[21], override);
        }
    }

    @Override
    public MatchSet getState() {
        return this.state;
    }

    @Override
    public List<Selector> getViews() {
        final View view = this.viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }
        // Appends this view's selector to the node's list, giving the path down to this view.
        List<Selector> result = this.snapshot.getViews();
        result.add(this.createSelector(view));
        return result;
    }

    /**
     * Subclasses replace this to key the selector on something other than the index.
     */
    protected Selector createSelector(View view) {
        return SelectorFactory.create(view.getClass(), STRINGS[7], this.index);
    }

    private JSONObject describeView(View view) throws JSONException {
        Point offset = ViewGeometry.getOffset(view);

        JSONObject result = new JSONObject();
        // Left and top include the ViewGeometry offset; width and height are the raw view size.
        result.put(STRINGS[17], view.getLeft() + offset.x);
        result.put(STRINGS[14], view.getClass().getName());
        result.put(STRINGS[19], Selector.listToJson(this.getViews()));
        result.put(STRINGS[18], this.describeEvents(view));
        result.put(STRINGS[10], this.createLinks(view));
        result.put(STRINGS[15], view.getWidth());
        result.put(STRINGS[13], view.getTop() + offset.y);
        result.put(STRINGS[16], view.getHeight());
        result.put(STRINGS[12], ViewGeometry.describe(view));
        // Group details are added only for ViewGroups on API 18 or later.
        if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result.put(STRINGS[11], ViewGroupUtil.describe((ViewGroup)view));
        }
        return result;
    }

    private JSONObject createLinks(View view) {
        return new LinkDescriptor(this, view);
    }

    protected JSONArray describeEvents(View view) {
        JSONArray result = new JSONArray();
        // Only clickable views report an event; others give an empty array.
        if (view.isClickable()) {
            result.put(STRINGS[0]);
        }
        return result;
    }

    @Override
    public void refreshFrom(boolean force, Set<BindingNode> marked) {
        // A frozen node stops the walk here unless forced; children are always called with force
        // false, so force bypasses the freeze only at the top.
        if (this.frozen && !force) {
            return;
        }

        // Nodes missing from the marked set run applyOverrides with an empty exception set, so
        // every stored override not already equal to the view's value is written.
        if (!marked.contains(this)) {
            this.clearOverrides();
        }
        for (BindingCallbacks child : this.children) {
            child.refreshFrom(false, marked);
        }
    }

    private void clearOverrides() {
        this.applyOverrides(Collections.<ViewPropertyBinding>emptySet());
    }

    private void applyOverrides(Collection<ViewPropertyBinding> except) {
        this.scheduler.assertMainThread();
        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }

        // The old flag is restored in finally, so nested calls keep the outer value and the early
        // return below also resets it.
        boolean previous = this.updating;
        this.updating = true;
        try {
            if (this.overrides.isEmpty()) {
                return;
            }
            for (Map.Entry<ViewPropertyBinding<?, ?, ?>, Object> entry : this.overrides.entrySet()) {
                ViewPropertyBinding<?, ?, ?> binding = entry.getKey();
                if (except.contains(binding)) {
                    continue;
                }

                // Defaults to true, so when reading the current value fails and is logged, the
                // override is still written; it is skipped only when the values are equal.
                boolean execute = true;
                try {
                    Object current = binding.readValue(view);
                    execute = !JsonHelper.valuesEqual(current, entry.getValue());
                } catch (BindingException e) {
                    Logger.error(ViewBinder.TAG,
                             STRINGS[8] + binding.getName(), e);
                } catch (JSONException e) {
                    Logger.error(ViewBinder.TAG,
                            STRINGS[9] + binding.getName(), e);
                }

                if (execute) {
                    binding.writeValue(view, entry.getValue());
                }
            }
        } finally {
            this.updating = previous;
        }
    }

    private void applyOverride(final ViewPropertyBinding binding) {
        // Throws off the main thread; a binding with no stored override or a collected view makes
        // this a no-op.
        if (!MainThreadPoster.isMainThread()) {
            throw new IllegalStateException(STRINGS[24]);
        }
        if (!this.overrides.containsKey(binding)) {
            return;
        }

        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }

        this.scheduler.runGuarded(new ViewTask(this, binding, view));
    }

    private void registerListener() {
        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }
        // Schedules an ApplyModificationsTask on the view after each applied state change.
        this.scheduler.runOnView(view, new ApplyModificationsTask(this, view));
    }

    @Override
    public void registerMethod(ViewPropertyBinding binding, Method method) {
        // Interceptions raised by the binder's own writes are ignored, and so are repeat calls for
        // a binding already being handled.
        if (this.updating) {
            return;
        } else if (this.inProgress.contains(binding)) {
            return; // break cycle
        }

        try {
            // Added inside try so that finally removes it even if applyOverride or onStop throws.
            this.inProgress.add(binding);
            if (Config.recordInterceptions) {
                Interceptor.record(binding, method);
            }
            this.applyOverride(binding);
            // After the override is reapplied, state is recomputed, since the intercepted change
            // may alter the match.
            this.onStop();
        } finally {
            this.inProgress.remove(binding);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void onPause() {
        // Sends the value of each action from the last applied state whose trigger equals this
        // constant, in list order; onCreate does the same with another trigger.
        for (Action action : this.actions) {
            if (action.getTrigger().equals(STRINGS[23])) {
                this.eventSink.set(action.getValue());
            }
        }
    }

    @Override
    public void onCreate() {
        for (Action action : this.actions) {
            if (action.getTrigger().equals(STRINGS[25])) {
                this.eventSink.set(action.getValue());
            }
        }
    }
}
