/*
 * Gathers, per experiment name, the set of test-record keys seen across every ExperimentRun added
 * through getProvider's handler; entries are never removed. When an added run brings at least one
 * new key, each registered listener runs once. getStatus reports how many experiment names are
 * known.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The variants each experiment of the runs has, by experiment name, kept as runs are added; a change is told
 * to the store's listeners.
 */
class VariantStore implements StatusProvider {
    private final Map<String, Set<String>> variants = new HashMap<String, Set<String>>();
    private final List<AbstractTask> listeners = new ArrayList<AbstractTask>();

    synchronized void addListener(AbstractTask listener) {
        listeners.add(listener);
    }

    synchronized Map<String, Set<String>> getVariants() {
        return new HashMap<String, Set<String>>(variants);
    }

    // The handler that tells this store of each run added.
    ResultHandler getProvider() {
        return new ResultHandler() {
            @Override
            public void onAdded(Payload payload, AbstractTask callback) {
                // Payloads other than ExperimentRun are ignored; the callback always runs, after
                // any recording.
                if (payload instanceof ExperimentRun) {
                    record((ExperimentRun) payload);
                }
                callback.run();
            }

            @Override
            public void onRemoved(Payload payload, AbstractTask callback) {
                // Removal changes nothing here; the callback still runs.
                callback.run();
            }
        };
    }

    StatusProvider getSource() {
        return this;
    }

    @Override
    public synchronized Object getStatus() {
        return variants.size();
    }

    private void record(ExperimentRun run) {
        boolean changed = false;
        List<AbstractTask> toNotify;
        // Updates and the listener snapshot happen under the lock, but listeners run after it is
        // released, so a listener can call back into the store.
        synchronized (this) {
            for (ExperimentGroup group : run.getGroups()) {
                for (Experiment experiment : group.getExperiments()) {
                    Set<String> names = variants.get(experiment.getName());
                    // An experiment with no test records still gets an empty set, which alone
                    // doesn't count as a change.
                    if (names == null) {
                        names = new HashSet<String>();
                        variants.put(experiment.getName(), names);
                    }
                    for (TestRecord record : experiment.getTestRecords()) {
                        // add returns false for a key already present. Example: names {a} plus
                        // records a and b make changed true, while a alone leaves it false.
                        changed |= names.add(record.getKey());
                    }
                }
            }
            toNotify = new ArrayList<AbstractTask>(listeners);
        }
        if (changed) {
            for (AbstractTask listener : toNotify) {
                listener.run();
            }
        }
    }
}
