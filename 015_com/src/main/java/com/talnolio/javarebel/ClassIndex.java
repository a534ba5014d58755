/*
 * Indexes classes by an integer hash of a name and descriptor, in two separate maps: a primary one
 * and a secondary one, chosen by the key's secondary flag. Each bucket is a set backed by a
 * WeakHashMap, so a class can drop out of a bucket without being removed explicitly. All methods
 * that touch the maps except findUnkeyedClasses are synchronized on the index, and
 * findUnkeyedClasses goes through the synchronized findClasses. Results are returned as fresh
 * sets, and mergeFrom copies another index's buckets into this one.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * An index of loaded classes keyed by a hash of a name and a descriptor.
 * Classes are held weakly so that they can be garbage collected.
 */
public class ClassIndex {

	/**
	 * Buckets for keys whose isSecondary() is false; findClasses reads it when
	 * onlyMissingCompanion is false.
	 */
	final Map<Integer, Collection<Class<?>>> primaryIndex = new HashMap<>();

	/**
	 * Buckets for keys whose isSecondary() is true; findClasses reads it when onlyMissingCompanion
	 * is true.
	 */
	final Map<Integer, Collection<Class<?>>> secondaryIndex = new HashMap<>();

	synchronized void register(Class<?> clazz, ClassKey key) {
		// Different name and descriptor pairs can hash to the same bucket, so a lookup may return
		// classes registered under another pair.
		Integer hash = KeyHasher.hash(key.getName(), key.getDescriptor());
		(key.isSecondary() ? secondaryIndex : primaryIndex)
			.computeIfAbsent(hash, k -> Collections.newSetFromMap(new WeakHashMap<>(1)))
			.add(clazz);
	}

	public synchronized Collection<Class<?>> findClasses(String name, String desc, boolean onlyMissingCompanion) {
		Integer hash = KeyHasher.hash(name, desc);

		Collection<Class<?>> classes = (onlyMissingCompanion ? secondaryIndex : primaryIndex).get(hash);

		// A copy is returned so callers can iterate it after the lock is released while register
		// keeps adding to the live bucket.
		if (classes != null) {
			// Make a clone to avoid concurrency issues since the returned collection may be iterated outside sync block
			return new HashSet<>(classes);
		}
		// An absent bucket yields an immutable empty list, not null.
		return Collections.emptyList();
	}

	public Collection<Class<?>> findUnkeyedClasses() {
		// Looks up the primary index under a fixed name and descriptor pair, so it finds only
		// classes registered with that same pair.
		return findClasses("", ";", false);
	}

	public synchronized Collection<Class<?>> findAllClasses() {
		Set<Class<?>> classes = new HashSet<>();
		// Both indexes go into one set, so a class registered in both appears once.
		for (Collection<Class<?>> c : primaryIndex.values()) {
			classes.addAll(c);
		}
		for (Collection<Class<?>> c : secondaryIndex.values()) {
			classes.addAll(c);
		}
		return classes;
	}

	synchronized void mergeFrom(ClassIndex _temp) {

		// Locks this index first and then _temp, so the merge sees a stable source while it writes
		// the target.
		synchronized (_temp) {

			for (Map.Entry<Integer, Collection<Class<?>>> entry : _temp.primaryIndex.entrySet()) {

				Integer hash = entry.getKey();
				Collection<Class<?>> newClasses = this.primaryIndex.get(hash);
				if (newClasses == null) {
					newClasses = Collections.newSetFromMap(new WeakHashMap<>(1));
					this.primaryIndex.put(hash, newClasses);
				}

				Collection<Class<?>> oldClasses = entry.getValue();
				// Buckets are unioned, so classes already present under the hash are kept.
				newClasses.addAll(oldClasses);
			}

			for (Map.Entry<Integer, Collection<Class<?>>> entry : _temp.secondaryIndex.entrySet()) {

				Integer hash = entry.getKey();
				Collection<Class<?>> newClasses = this.secondaryIndex.get(hash);
				if (newClasses == null) {
					newClasses = Collections.newSetFromMap(new WeakHashMap<>(1));
					this.secondaryIndex.put(hash, newClasses);
				}

				Collection<Class<?>> oldClasses = entry.getValue();
				newClasses.addAll(oldClasses);
			}
		}

	}
}
