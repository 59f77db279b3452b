/*
 * A node of a screen's binding tree. It exposes its visual-change state, the selector path to it
 * and its JSON, and it supports collecting nodes into a set and refreshing them.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of a screen's binding tree: the visual changes that reach it, the path to it, and its JSON.
 */
public interface BindingNode {
    MatchSet getState();

    List<Selector> getViews();

    JSONObject toJson() throws JSONException;

    void collectInto(Set<BindingNode> result);

    void refreshFrom(boolean force, Set<BindingNode> marked);
}
