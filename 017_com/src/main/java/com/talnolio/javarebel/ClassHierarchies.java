/*
 * Computes and caches the set of every type a class can be assigned to, meaning the class itself,
 * its superclasses and all interfaces, in two traversal orders. Both methods walk a work list that
 * starts from the class, skip types already collected, and insert direct interfaces at the front.
 * They differ only in where the superclass goes: at the back so interfaces are explored first, or
 * at the front so the superclass chain comes first. Results are unmodifiable insertion-ordered
 * sets held in two synchronized LRU maps keyed by Class and sized by
 * PluginConfig.getResourceLru(). Two threads missing the cache at once may each compute and store
 * the same result.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class ClassHierarchies {

	private static final Map INTERFACE_CACHE =Collections.synchronizedMap(
			new LruMap(PluginConfig.getResourceLru()));

	private static final Map SUPER_CACHE = Collections.synchronizedMap(
			new LruMap(PluginConfig.getResourceLru()));

	public static Collection getInterfaceFirstHierarchy(Class clazz) {
		PerfTimer t = PerfTimer.createStopWatch("getInterfaceFirstHierarchy");
		try {
			Collection hierarchy = (Collection) INTERFACE_CACHE.get(clazz);
			if (hierarchy != null) {
				return hierarchy;
			}
			// Using order preserving Set, not List to avoid duplication.
			Set types = new LinkedHashSet();
			LinkedList buffer = new LinkedList();
			buffer.add(clazz);
			while (!buffer.isEmpty()) {
				Class type = (Class) buffer.removeFirst();
				if(!types.add(type)) {
					continue;
				}
				buffer.addAll(0, Arrays.asList(type.getInterfaces()));
				if (!type.isInterface()) {
					Class superClass = type.getSuperclass();
					if (superClass != null) {
						buffer.add(superClass);
					}
				}
			}
			Set set = Collections.unmodifiableSet(types);
			INTERFACE_CACHE.put(clazz, set);
			return set; 
		} finally {
			if (t != null) {
				t.stop();
			}
		}
	}

	public static Collection getSuperFirstHierarchy(Class clazz) {
		PerfTimer t = PerfTimer.createStopWatch("getSuperFirstHierarchy");
		try {
			Collection hierarchy = (Collection) SUPER_CACHE.get(clazz);
			if (hierarchy != null) {
				return hierarchy;
			}
			// Using order preserving Set, not List to avoid duplication.
			Set types = new LinkedHashSet();
			LinkedList buffer = new LinkedList();
			buffer.add(clazz);
			while (!buffer.isEmpty()) {
				Class type = (Class) buffer.removeFirst();
				if(!types.add(type)) {
					continue;
				}
				buffer.addAll(0, Arrays.asList(type.getInterfaces()));
				if (!type.isInterface()) {
					Class superClass = type.getSuperclass();
					if (superClass != null) {
						// Prepending the superclass puts it ahead of the interfaces just queued;
						// for class C extends B implements I, with B extending Object, the order
						// is C, B, Object, B's interfaces, then I.
						buffer.add(0, superClass);
					}
				}
			}
			Set set = Collections.unmodifiableSet(types);
			SUPER_CACHE.put(clazz, set);
			return set; 
		} finally {
			if (t != null) {
				t.stop();
			}
		}
	}
}
