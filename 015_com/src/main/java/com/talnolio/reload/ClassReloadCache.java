/*
 * Caches, for each class, the root name of its dependency chain and the root entry's changeset. If
 * that root name has changed, the class is re-registered with the changeset's loader. register
 * must run first; checkReload acts only once the module version reaches the changeset's version,
 * and it then removes the entry.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.DependencyInfo;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.facade.ReloadState;

import java.util.Map;
import java.util.Collections;
import com.talnolio.javarebel.IdentityWeakMap;

class ClassReloadCache {

	private final Changeset reloader;
	private final String name;
	/**
	 * Keyed by class identity under a synchronized wrapper; a later register for the same class
	 * replaces its entry.
	 */
	private static final Map<Class<?>, ClassReloadCache> cache = Collections.synchronizedMap(new IdentityWeakMap<Class<?>, ClassReloadCache>());

	ClassReloadCache(String name, Changeset reloader) {
		this.name = name;
		this.reloader = reloader;
	}

	static void register(Class<?> c) {
		ReloadModuleGroup registry = ClassReloader.getRegistry(c);
		DependencyInfo current = DependencyInfo.of(ReloadVersions.getCurrentClass(c));
		DependencyInfo rootInfo = registry.getDependencyInfo(registry.findKey(c));
		if (rootInfo == null || current == null) return;
		String rootName = rootName(current);
		cache.put(c, new ClassReloadCache(rootName, rootInfo.getChangeset()));
	}

	static void checkReload(Class<?> c) {
		if (ReloadState.beforeReload() || ClassReloader.getModule(c) == null) return;
		ClassReloadCache rcc = cache.get(c);
		if (rcc == null) return;
		if (ClassReloader.getModule(c).getVersion()>=rcc.reloader.getVersion()) rcc.invalidate(c);
	}
	
	// Re-registers the class when its root name changed since it was cached
	private synchronized void invalidate(Class<?> c) {
		String rootName = rootName(DependencyInfo.of(ReloadVersions.getCurrentClass(c)));
		if (name == null ? rootName != null : !name.equals(rootName)) reloader.getLoader().registerClass(c, reloader);
		cache.remove(c);
	}
	
	// Name of the last entry in the chain that still has a changeset
	private static String rootName(DependencyInfo di) {
		String rn = null;
		// Example: A has a changeset, its parent B has one, and B's parent C has none; the loop
		// stops at C and returns "B". The result is null if the first entry has no changeset.
		while (di!=null && di.getChangeset()!=null) {
			rn = di.getName();
			di = DependencyInfo.parentOf(di);
		}
		return rn;
	}

}
