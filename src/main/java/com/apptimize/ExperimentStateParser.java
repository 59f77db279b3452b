/*
 * Loads the stored JSON and wraps the state read from it in a snapshot whose variable, id, set and
 * change collections are all empty. Returns null both when nothing is stored and when parsing
 * throws; a parse failure is reported through the context first.
 */
package com.apptimize;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the experiment state of a stored session whose payload is no run to evaluate: the session alone,
 * without variables or enrollments.
 */
final class ExperimentStateParser {

    private ExperimentStateParser() {
    }

    static ExperimentSnapshot parse(ApptimizeServices storage, SettingsProvider settingsProvider) {
        JSONObject json = storage.read();
        // Nothing stored gives null, with no report.
        if (json == null) {
            return null;
        }
        try {
            return new ExperimentSnapshot(StoredState.fromJson(json, settingsProvider),
                    Collections.<String, Variable>emptyMap(), Collections.<String, Variable>emptyMap(),
                    Collections.<String, Long>emptyMap(), Collections.<Long>emptySet(),
                    Collections.<String>emptySet(), Collections.<ExperimentInfo>emptyList());
        } catch (JSONException | SdkException e) {
            settingsProvider.getContext().report(EventType.JSON_ERROR, e);
            return null;
        }
    }
}
