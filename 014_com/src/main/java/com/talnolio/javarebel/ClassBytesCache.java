/*
 * Holds generated class bytes for each class loader, keyed by class name, so a class can later be
 * defined in that loader or its bytes fetched again. put creates a loader's cache on first use and
 * counts each stored entry in MemoryPerfLogger. findClass and getBytes find the loader's cache,
 * strip a reload marker from the name and return null when there is no cache, no bytes or no live
 * loader.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

public class ClassBytesCache {
	private static final Map<ClassLoader, ClassBytesCache> instances = Collections.synchronizedMap(new WeakIdentityHashMap2<ClassLoader, ClassBytesCache>());
	
	private final WeakReference<ClassLoader> loaderRef;
	private final Map<String, byte[]> classBytes = Collections.synchronizedMap(new DefaultHashMap<String, byte[]>());
	
	private ClassBytesCache(ClassLoader owner) {
		this.loaderRef = new WeakReference<ClassLoader>(owner);
	}
	
	public static void put(ClassLoader owner, String className, byte[] bytes) {
		// Holding the map's lock across get and put stops two threads from creating two caches for
		// one loader.
		synchronized (instances) {
			ClassBytesCache cache = instances.get(owner);
			if(cache == null) {
				cache = new ClassBytesCache(owner);
				instances.put(owner, cache);
			}
			cache.addBytes(className, bytes);
		}
	}
	
	private void addBytes(String className, byte[] bytes) {
		MemoryPerfLogger.cachedGeneratedClassCount += 1;
		MemoryPerfLogger.cachedGeneratedClassMemory += bytes.length;
		classBytes.put(className, bytes);
	}
	
	public static Class<?> findClass(ClassLoader owner, String name) {
		ClassBytesCache cache = instances.get(owner);
		if (cache == null)
			return null;
		
		return cache.defineClass(name);
	}
	
	private Class<?> defineClass(String name) {
		String internalName = name.replace('.', '/');
		// Bytes are looked up by the slash form of the name, for example a.b.C as a/b/C, with the
		// marker stripped, while getBytes below uses the name unchanged.
		byte[] bytes = classBytes.get(ReloadRegistry.stripMarker(internalName));
		if (bytes == null)
			return null;
		
		// The owner loader is weakly held, and once it has been collected nothing can be defined,
		// so null is returned.
		ClassLoader loader = loaderRef.get();
		if (loader == null)
			return null;
		
		return ClassDefiner.defineClass(loader, name, bytes);
	}
	
	public static byte[] getBytes(ClassLoader owner, String name) {
		ClassBytesCache cache = instances.get(owner);
		if (cache == null)
			return null;
		
		return cache.getBytes(name);
	}

	private byte[] getBytes(String name) {
		return classBytes.get(ReloadRegistry.stripMarker(name));
	}
}
