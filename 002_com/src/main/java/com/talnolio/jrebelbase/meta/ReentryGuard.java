/*
 * Keeps a per-thread set of keys whose work is under way, so a code path can skip re-entering
 * itself. enter and exit must pair in try/finally, and exit drops the ThreadLocal once the set is
 * empty.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.HashSetBase;

import java.util.Set;

class ReentryGuard {
	private ReentryGuard() {}
	
	private static final ThreadLocal<Set<Object>> inProgress = new ThreadLocal<Set<Object>>();
	
	static boolean isInProgress(Object key) {
		Set<Object> keys = inProgress.get();
		return keys != null && keys.contains(key);
	}
	
	static void enter(Object key) {
		Set<Object> keys = inProgress.get();
		if (keys == null) {
			keys = new HashSetBase<Object>();
			inProgress.set(keys);
		}
		keys.add(key);
	}
	
	static void exit(Object key) {
		Set<Object> keys = inProgress.get();
		if (keys != null) {
			keys.remove(key);
			if (keys.isEmpty()) {
				inProgress.remove();
			}
		}
	}
}
