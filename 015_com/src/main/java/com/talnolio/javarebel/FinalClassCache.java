/*
 * Remembers, per class loader, the names found to be final. isFinalClass answers from the name set
 * when it can. Otherwise it looks up an already loaded class through the loader and records the
 * name when that class is final and has no reload module.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.Set;

import org.zeroturnaround.javarebel.StopWatch;

import com.talnolio.reload.ModuleRegistry;

class FinalClassCache {

	/**
	 * The reference is weak, so the cache does not keep the loader reachable. Once the loader is
	 * collected, or for the boot loader (null), lookups find nothing.
	 */
	private final WeakReference<ClassLoader> loaderRef;
	private final Set<String> finalNames = java.util.Collections.synchronizedSet(new OrderedSet<String>());

	FinalClassCache(ClassLoader classLoader) {
		this.loaderRef = new WeakReference<ClassLoader>(classLoader);
	}

	public boolean isFinalClass(String classDesc) {
		if (finalNames.contains(classDesc)) {
			return true;
		}
		Class<?> loadedElement = findLoadedClass(classDesc);
		if (loadedElement != null) {
			boolean isFinal = Modifier.isFinal(loadedElement.getModifiers()) && ModuleRegistry.getModuleForClass(loadedElement) == null;
			if (isFinal) {
				addFinalName(classDesc);
			}
			return isFinal;
		}
		// Negative results are not stored, so a class not yet loaded is checked again on the next
		// call.
		return false;
	}

	private Class<?> findLoadedClass(String classDesc) {
		StopWatch wt= PerfTimer.start("tu#findLoadedClass");
		try {
			ClassLoader loader = loaderRef.get();
			if (loader == null) {
				return null;
			}
			return LoadedClassFinder.findLoadedClass(loader, classDesc.replace('/', '.'));
		} finally {
			wt.stop();
		}
	}

	public void addFinalName(String classDesc) {
		finalNames.add(classDesc);
	}
}
