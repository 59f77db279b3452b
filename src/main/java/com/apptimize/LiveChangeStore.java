/*
 * Keeps an ordered list of live changes and a completion flag, with every method synchronized on
 * the instance. update appends a change and clears the flag, and remove drops every matching
 * change. The JSONObject form of apply replaces all changes with one. The list form of apply
 * returns a new list with the live changes after the given ones.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visual changes the dashboard sends while it previews a screen, shown over the experiments' own until the
 * dashboard clears them; complete once the dashboard says the preview's changes are all sent.
 */
class LiveChangeStore {
    private final List<ExperimentInfo> changes = new ArrayList<ExperimentInfo>();
    private boolean complete;

    synchronized void update(JSONObject change) {
        try {
            changes.add(ExperimentInfo.fromJson(change));
            // Any new change leaves the preview incomplete until complete() is called again.
            complete = false;
        } catch (JSONException e) {
            Logger.warn(ScreenTracker.TAG, "Can't read a live change", e);
        }
    }

    synchronized void remove(JSONObject change) {
        try {
            String removed = ExperimentInfo.fromJson(change).toJson().toString();
            // Matches are found by comparing JSON text after a round trip through ExperimentInfo,
            // and every match is removed; walking backward keeps the remaining indices valid after
            // each removal.
            for (int i = changes.size() - 1; i >= 0; i--) {
                if (changes.get(i).toJson().toString().equals(removed)) {
                    changes.remove(i);
                }
            }
        } catch (JSONException e) {
            Logger.warn(ScreenTracker.TAG, "Can't read a live change", e);
        }
    }

    // The dashboard's change replaces the live ones.
    synchronized void apply(JSONObject change) {
        changes.clear();
        // update also clears the complete flag; the lock is reentrant, so this nested synchronized
        // call does not block.
        update(change);
    }

    // The experiments' changes with the live ones after them.
    synchronized List<ExperimentInfo> apply(List<ExperimentInfo> styles) {
        // The input list is copied, so the caller's list is never changed.
        List<ExperimentInfo> all = new ArrayList<ExperimentInfo>(styles);
        all.addAll(changes);
        return all;
    }

    synchronized void clear() {
        changes.clear();
    }

    synchronized void complete() {
        complete = true;
    }

    synchronized boolean isComplete() {
        return complete;
    }
}
