/*
 * Keeps a single registry of cache owners, each stored under its _jr$gOrg() object with the
 * context class loader that was current when it registered, and clears them all on demand.
 * register adds an owner only once. clearAll first flushes the bean Introspector and the
 * serialization stream caches. It then calls javeleon$$clearCache on each owner, with that owner's
 * remembered loader set as the thread's context loader, and finally puts the caller's loader back.
 */
package com.talnolio.javarebel;

import java.awt.Window;
import java.beans.Introspector;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class CacheClearManager {
	private static final CoreLogger log = CoreLogger.getInstance("ClearCacheManager");
	private static final CacheClearManager INSTANCE = new CacheClearManager();
	
	public static CacheClearManager getInstance() { return INSTANCE; }
	
	private CacheClearManager() {} // the only way to get instance is by using getInstance()
	
	private final Map<Reloadable, Reference<ClassLoader>> loaderRefs = Collections.synchronizedMap(new WeakIdentityHashMap2<Reloadable, Reference<ClassLoader>>());
	
	public void register(Reloadable o) {
		Reloadable org = o._jr$gOrg();
		// Only register if not already registered
		if (!loaderRefs.containsKey(org)) {
			// Trace logging is skipped for class loaders, Swing components and windows, but they
			// are still registered below.
			if (!((Object) org instanceof ClassLoader) && !((Object) org instanceof JComponent) && !((Object) org instanceof Window)) {
				if (log.isTraceEnabled())
					log.trace("Registering cache: {}", org);
			}
			// The loader is held only through a WeakReference, so clearAll falls back to the
			// owner's own class loader once it has been collected.
			loaderRefs.put(org, new WeakReference<ClassLoader>(Thread.currentThread().getContextClassLoader()));
		}
	}

	private void clearJdkCaches() {
		try {
			// Any failure, such as the nested class or a field being unreachable, is swallowed and
			// leaves those caches as they were.
			Class<?> classCaches = Class.forName("java.io.ObjectStreamClass$Caches");

			Field fields[] = classCaches.getDeclaredFields();
			for (Field field : fields) {
				if (Map.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					Map<?, ?> cache = (Map<?, ?>) field.get(null);
					cache.clear();
				}
			}

		} catch (Exception e) {
		}
	}
	

	synchronized void clearAll() {
		Introspector.flushCaches();

		clearJdkCaches();

		Thread currThread = Thread.currentThread();
		ClassLoader tempLoader = currThread.getContextClassLoader();
		List<Reloadable> list;
		// copy the keys so the map is not locked while caches are cleared
		synchronized (loaderRefs) {
			// Iterating a snapshot means an owner registered while clearing runs is not visited in
			// this pass.
			list = new ArrayCollection<Reloadable>(loaderRefs.keySet());
		}
		for (Reloadable o: list ) {
			ClassLoader loader = loaderRefs.get(o).get();
			if (loader == null) {
				loader = o.getClass().getClassLoader();
			}

			currThread.setContextClassLoader(loader);
			try {
				if (!((Object) o instanceof ClassLoader) && log.isTraceEnabled())
					log.trace("Clearing cache: {}", o);
	
				o.javeleon$$clearCache();
			}
			catch (Throwable e) {
				if (log.isErrorEnabled())
					log.errorEcho("Cache clear failed", e);
			}
		}
		
		// Each iteration replaced the context loader, so the one current on entry is restored
		// here.
		currThread.setContextClassLoader(tempLoader);
	}

}
