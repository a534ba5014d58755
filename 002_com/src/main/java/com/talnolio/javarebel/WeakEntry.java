package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A chain node that is also the weak reference to its key. Registering with the map's queue lets
 * the map unlink it once the key is collected.
 */
final class WeakEntry<K, V> extends WeakReference<K> implements Map.Entry<K, V>
{
	/**
	 * The identity hash of the key, or 0 for a null key.
	 **/
	int              hash;

	V       value;

	/**
	* Since the key is held in a weak reference, we must keep track
	* of null keys explicitly.
	*/
	boolean                            nullKey;

	/**
	* The next link in the hash collision chain.
	*/
	WeakEntry<K, V> next;

	WeakEntry(K key, V value, ReferenceQueue<K> queue)
	{
		super(key, queue);
		this.nullKey = key == null;
		// The hash is fixed at creation, so the entry's bucket stays findable after the key is
		// cleared.
		this.hash = nullKey ? 0 : WeakIdentityHashMap2.identityHashOf(key);
		this.value = value;
	}

	/**
	 * Get the key represented by this entry.
	 * 
	 * @return the entry's key.
	 */
	public K getKey()
	{
		return super.get();
	}

	/**
	 * Get the value of this entry.
	 * 
	 * @return the entry's value.
	 */
	public V getValue()
	{
		return value;
	}

	/**
	 * Set the value of this entry.
	 * 
	 * @param value
	 *            the new value.
	 * @return the old value.
	 */
	public V setValue(V value)
	{
		V oldValue = this.value;
		this.value = value;
		return oldValue;
	}

	/**
	 * Check for equality. It is only equal if the object is an Entry whose
	 * key and value are both identical to this entry's.
	 * 
	 * @param o
	 *            the object to compare.
	 * @return true if this Entry equals that one.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof Map.Entry))
			return false;
		Map.Entry wEntry = (Map.Entry)o;
		// Once the key is collected, getKey returns null, so a cleared entry equals only a
		// null-key entry with the same value.
		return super.get() == wEntry.getKey()
						&& value == wEntry.getValue();
	}

	/**
	 * Note that mutation of the key will make it impossible to find this
	 * entry again.
	 * 
	 * @return the identity hash of the key plus the identity hash of the value.
	 */
	public int hashCode()
	{
		// Example: key hash 5 and value hash 7 give 12. The result changes when setValue replaces
		// the value.
		return hash + (value == null ? 0 : WeakIdentityHashMap2.identityHashOf(value));
	}

	public String toString()
	{
		return super.get() + "=" + value;
	}
}
