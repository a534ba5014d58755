package com.talnolio.javarebel;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A cache that, given a key, returns the (possibly newly created)
 * value associated with that key. Keys are compared by identity and
 * held by weak references, so they can be reclaimed by garbage
 * collection; stale entries are removed when
 * <tt>expungeStaleEntries()</tt> is called.
 */
public class WeakCache {
	
	/** The map itself. */
	private final ConcurrentMap map = new ConcurrentHashMap();
	/** The reference queue that contains keys that have been cleared. */
	private final ReferenceQueue staleRefs = new ReferenceQueue();

	/**
	 * Returns the value for the given key, or null if no such value exists.
	 * Will throw a <tt>NullPointerException</tt> if the key is null.
	 * 
	 * @param key the key to look up.
	 * @return the (possibly null) value for the key.
	 */
	public Object get(final Object key) {
		// A short-lived IdentityKey is enough for lookup, because it hashes and compares like a
		// WeakKey with the same referent. A null key throws NullPointerException.
		return map.get(new IdentityKey(key));
	}

	/**
	 * Queries the map for the given key. If it exists, the value is
	 * returned. If not, a call is made to <tt>this.createValue()</tt>
	 * for a fresh value, which is put in the map unless another value
	 * was put there first.
	 * 
	 * @param key The key to look up.
	 * @return The value for the key, possibly new
	 */
	public Object getOrCreate(final Object key) {
		// A hit returns without expunging. Stale entries are cleared only on a miss.
		Object value = map.get(new IdentityKey(key));
		boolean valueExists = value != null;
		// A null value counts as absent. With the default createValue, every call goes through the
		// creation path.
		if (valueExists) {
			return value;
		}
		expungeStaleEntries();
		value = createValue();
		WeakKey weakKey = new WeakKey(key, staleRefs);
		// If a value was stored for the key since the lookup, that value is returned and the new
		// one is dropped.
		Object pmValue = map.putIfAbsent(weakKey, value);
		valueExists = pmValue != null;
		return valueExists ? pmValue : value;
	}

	/**
	 * Called when a key is not found in this cache. Subclasses should
	 * override this method to provide a value for caching.
	 * 
	 * @return The new value.
	 */
	protected Object createValue() {
		// Subclasses return the value to cache.
		return null;
	}

	/**
	 * Polls the reference queue until it's empty. For each <tt>WeakKey</tt>
	 * that is polled, its entry is removed from the map.
	 */
	private void expungeStaleEntries() {
		Reference t;
		while ((t = staleRefs.poll()) != null) {
			// The polled reference is the WeakKey itself. It still equals itself and keeps its
			// hash after being cleared, which lets the map find and remove the entry.
			map.remove(t);
		}
	}
}
