/*
 * Attaches a synchronized key-value store to each class loader. forLoader looks the loader up in a
 * map whose value is only a weak reference to the store. To tie the store's lifetime to the
 * loader, register also puts the store as a key into a map held in a private ClassLoader field,
 * found reflectively when the class initializes. The static put3 and get helpers route through
 * forLoader, and all returns the stores that are still reachable.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class ClassLoaderStates {
	
	/**
	 * Each value is a WeakReference to a state, so this map alone does not keep a state reachable;
	 * register supplies the strong path.
	 */
	private static final Map LOADER_STATES = Collections.synchronizedMap(new WeakIdentityHashMap());

	private final Map entries = Collections.synchronizedMap(new HashMap());
	
	static Class classLoaderClass;

	public static ClassLoaderStates forLoader(ClassLoader loader) {
		// The whole lookup-or-create runs under the map's lock, so concurrent callers for the same
		// loader end up with a single state.
		synchronized (LOADER_STATES) {
			// TODO don't indirectly refer to loader itself via value and key of map?
			WeakReference stateRef = (WeakReference) LOADER_STATES.get(loader);
			// A state already collected leaves a cleared reference, which is treated like a
			// missing entry and replaced with a new state.
			ClassLoaderStates state = stateRef == null ? null : (ClassLoaderStates) stateRef.get();
			if (state == null) {
				state = new ClassLoaderStates();
				// Registration happens before the map entry is stored, so if register throws,
				// nothing is cached and the exception propagates to the caller.
				register(loader, state);
				LOADER_STATES.put(loader, new WeakReference(state));
			}
			return state;
		}
	}

	private static void register(ClassLoader loader, ClassLoaderStates state){
		// The package2certs field is preferred and packageSigners is the fallback; when neither
		// was found, no strong reference to the state is added.
		try {
			// keep the state strongly reachable from a map owned by the loader itself
			if (package2certsField != null)
			{
				((Map) package2certsField.get(loader)).put(state, Boolean.TRUE);
			} else 
			if (packageSignersField != null)
			{
				// Reading, lazily creating and storing the map all happen under the loader's
				// monitor, so two callers locking the same loader cannot each install a separate
				// Hashtable.
				synchronized (loader) {
					Map packageSignersMap = (Map) packageSignersField.get(loader);
					if (packageSignersMap == null) {
						packageSignersMap = new Hashtable();
						packageSignersField.set(loader, packageSignersMap);
					}
					packageSignersMap.put(state, Boolean.TRUE);
				}
			}
		} catch (Exception e) {
			// Reflection failures, including a ClassCastException when the field holds no Map,
			// reach callers of forLoader as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	
	public static void put3(ClassLoader loader, Object key, Object value) {
		forLoader(loader).put2(key, value);
	}

	public static Object get(ClassLoader loader, Object key) {
		return forLoader(loader).get(key);
	}
	
	public void put2(Object key, Object value) {
		entries.put(key, value);
	}

	public Object get(Object key) {
		return entries.get(key);
	}
	
	public static List all() {
		List result = new ArrayList();
		// The values view of a synchronized map must be iterated under the map's lock; the
		// returned copy can then be used without it.
		synchronized (LOADER_STATES) {
			Iterator it = LOADER_STATES.values().iterator();
			while (it.hasNext()) {
				WeakReference stateRef = (WeakReference) it.next();
				ClassLoaderStates state = stateRef == null ? null : (ClassLoaderStates) stateRef.get();
				if (state != null) {
					result.add(state);
				}
			}
		}
		return result;
	}
	
	
	
	/**
	 * Initialized in textual order after LOADER_STATES; each lookup yields null when the running
	 * ClassLoader has no such field.
	 */
	private static final Field package2certsField = findPackage2Certs();
	private static final Field packageSignersField = findPackageSigners();
	
	private static Field findPackage2Certs(){
		Class classLoaderClass2 = classLoaderClass;
		if(classLoaderClass2==null){
			// Evaluates to ClassLoader.class; the result is cached in classLoaderClass for the
			// second lookup.
			classLoaderClass2 = new ClassLoader[0].getClass().getComponentType();
			classLoaderClass= classLoaderClass2;
		}
		return findField(classLoaderClass2, "package2certs");
	}

	private static Field findPackageSigners(){
		Class classLoaderClass2 = classLoaderClass;
		if(classLoaderClass2==null){
			classLoaderClass2 = new ClassLoader[0].getClass().getComponentType();
			classLoaderClass= classLoaderClass2;
		}
		return findField(classLoaderClass2, "packageSigners");
	}

	/**
	 * Only fields declared directly on cls are searched, not inherited ones; any failure,
	 * including setAccessible being refused, yields null.
	 */
	private static Field findField(Class cls, String name) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (Exception e) {
			return null;
		}
	}
	
	
}
