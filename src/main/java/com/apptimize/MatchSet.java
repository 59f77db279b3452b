package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection of StyleChangeTrackers with utility methods for finding
 * all matching StyleChangeTrackers for a given path.
 */
public class MatchSet {

	private int generation;
	private List<StyleChangeTracker> entries;
	private Map<StyleChangeTracker,Integer> scores;
	public static boolean shortCircuit;

	/**
	 * Construct a MatchSet of StyleChangeTrackers without scores.
	 */
	private MatchSet(List<StyleChangeTracker> entries) {
		this(entries,null);
	}

	/**
	 * Construct a MatchSet of StyleChangeTrackers and internal scores for ordering.
	 */
	private MatchSet(List<StyleChangeTracker> entries, Map<StyleChangeTracker,Integer> scores) {
		this.entries = entries;
		this.scores = scores;
		this.generation = 0;
	}

	/**
	 * An empty MatchSet without scores.
	 */
	public static MatchSet empty() {
		return new MatchSet(new ArrayList<StyleChangeTracker>());
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Answer the key of the first entry, or null if this set is empty.
	 */
	public Integer firstKey() {
		if (isEmpty()) {
			return null;
		} else {
			return entries.get(0).version;
		}
	}

	/**
	 * Answer the changes of all entries in this set.
	 */
	public List<ChangeEntry> collectAll() {
		boolean shortCircuit = MatchSet.shortCircuit;
		List<ChangeEntry> result = new ArrayList<ChangeEntry>();
		for(StyleChangeTracker entry : entries) {
			result.addAll(entry.pending);
			if (shortCircuit) {
				break;
			}
		}
		return result;
	}

	public List<Modification> getModifications() {
		return filterByType(Modification.class);
	}

	public List<Action> getActions() {
		return filterByType(Action.class);
	}

	private <T extends ChangeEntry> List<T> filterByType(Class<T> desiredType) {
		boolean shortCircuit = MatchSet.shortCircuit;
		List<T> result = new ArrayList<T>();
		for(ChangeEntry entry : collectAll()) {
			if(desiredType.isInstance(entry)) {
				result.add(desiredType.cast(entry));
			}
			if (shortCircuit) {
				break;
			}
		}
		return result;
	}

	/**
	 * Insert the experiment's changes (path/changes) into this matchset
	 */
	final void insert(List<Selector> path, List<ChangeEntry> changes, int pathIdx, int generation) {
		boolean shortCircuit = MatchSet.shortCircuit;
		Selector curEntry = path.get(pathIdx);

		for (StyleChangeTracker entry : entries) {
			if (entry.root.equals(curEntry)) {
				entry.applyStep(path, changes, pathIdx + 1, generation);
				return;
			}
			if (shortCircuit) {
				break;
			}
		}

		List<Selector> subPath = path.subList(pathIdx + 1, path.size());
		StyleChangeTracker newTracker =
				StyleChangeTracker.create(subPath, changes, curEntry, generation);
		entries.add(newTracker);
	}

	/**
	 * Insert the experiment's changes (path/changes) into this matchset
	 */
	private void insert(List<Selector> path, List<ChangeEntry> changes, int generation) {
		insert(path, changes, 0, generation);
	}

	/**
	 * Keep only the entries accepted for this generation;
	 * return true if anything was kept
	 */
	boolean prune(int generation) {
		boolean shortCircuit = MatchSet.shortCircuit;
		List<StyleChangeTracker> pruned = new ArrayList<StyleChangeTracker>();
		boolean kept = false;
		for (StyleChangeTracker entry : entries) {
			if (entry.accept(generation)) {
				pruned.add(entry);
				kept = true;
			}
			if (shortCircuit) {
				break;
			}
		}
		entries = pruned;
		return kept;
	}

	/**
	 * Accumulate into the existing trackers
	 */
	public void accumulate(List<ExperimentInfo> path) {
		boolean shortCircuit = MatchSet.shortCircuit;
		generation++;
		for (ExperimentInfo exp : path) {
			insert(exp.path, exp.changes, generation);
			if (shortCircuit) {
				break;
			}
		}
		prune(generation);
		if (AbstractTask.shortCircuitToggle) {
			MatchSet.shortCircuit = !shortCircuit;
		}
	}

	/**
	 * Filter our set into options specific to this event.
	 * @param currentEvent Event to match against
	 * @param cb context passed to the event comparison
	 */
	public MatchSet filter(Selector currentEvent, BindingContext cb) {
		boolean shortCircuit = MatchSet.shortCircuit;
		List<StyleChangeTracker> out = new ArrayList<StyleChangeTracker>();
		Map<StyleChangeTracker,Integer> outScores = new HashMap<StyleChangeTracker,Integer>();

		if (!entries.isEmpty()) {
			for (StyleChangeTracker candidate : entries) {
				// Start from the score of prior filtering
				int priorScore = 0;
				if (scores != null) {
					priorScore = scores.get(candidate);
				}

				int pathScore = candidate.root.score(currentEvent, cb);

				if (pathScore >= 0) {
					out.add(candidate);
					outScores.put(candidate, priorScore + pathScore);
				}
				if (shortCircuit) {
					break;
				}
			}


			Collections.sort(out, new MatchSpecificityComparator(this, outScores));
		}

		return new MatchSet(out,outScores);
	}

	/**
	 * Take our Set of active changes and expand into potential options for a move one
	 * level deeper in the tree
	 */
	private MatchSet expandChildren() {
		boolean shortCircuit = MatchSet.shortCircuit;
		List<StyleChangeTracker> out = new ArrayList<StyleChangeTracker>();
		Map<StyleChangeTracker,Integer> outScores = new HashMap<StyleChangeTracker,Integer>();

		if (!entries.isEmpty()) {
			for (StyleChangeTracker candidate : entries) {
				for (StyleChangeTracker child : candidate.cache.entries) {
					out.add(child);
					outScores.put(child, scores == null ? 0 : scores.get(candidate));
					if (shortCircuit) {
						break;
					}
				}
				if (shortCircuit) {
					break;
				}
			}
		}

		return new MatchSet(out,outScores);
	}

	/*
	 * Expand one level deeper and filter for changes suitable for currentEvent
	 */
	public MatchSet match(Selector currentEvent, BindingContext cb) {
		return expandChildren().filter(currentEvent, cb);
	}
}
