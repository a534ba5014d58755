package com.talnolio.javarebel;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Map with identity (==) key comparison and weakly held keys. Entries whose keys were collected
 * are unlinked lazily, by expungeStaleEntries at the start of most operations.
 */
public class WeakIdentityHashMap2<K, V> extends AbstractMapBase<K, V> implements Map<K, V>{

	private static final int DEFAULT_CAPACITY = 16;

	/**
	* The internal data structure containing map entries.
	*/
	WeakEntry<K, V>[] table;

	/**
	* Reference queue for cleared weak references.
	*/
	private final ReferenceQueue<K> queue;

	/**
	 * Fast path for finding identity hash of given object.
	 * 
	 * @param object
	 *            the object whose identity hash should be returned
	 * @return the identity hash of <code>object</code>.
	 */
	private static int identityHash(Object object)
	{
		return System.identityHashCode(object);
	}
	
	@SuppressWarnings("unchecked")
	private static <K, V> WeakEntry<K, V>[] newTable(int n)
	{
		// Java cannot create a generic array directly, so a raw array is made and cast.
		return new WeakEntry[n];
	}

	/**
	 * Per-instance load factor, scaled by 10000 (75% is stored as 7500).
	 */
	private final int loadFactor;
	
	/**
	 * Number of mappings in this data structure.
	 */
	int count;

	/**
	 * The table is rehashed when its size exceeds this threshold.
	 * (The value of this field is always
	 * (int)((capacity * loadFactor) / 10000).)
	 */
	private int threshold;

	/**
	 * Incremented by "structural modifications" to allow (best effort)
	 * detection of concurrent modification.
	 */
	volatile int modCount;

	/**
	 * Constructs a new empty map with the default capacity and the default
	 * load factor.
	 */
	public WeakIdentityHashMap2()
	{
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Constructs a new empty map with the specified initial capacity and the
	 * default load factor.
	 * 
	 * @param initCapacity
	 *            the initial capacity of the hash map.
	 */
	public WeakIdentityHashMap2(int initCapacity)
	{
		if (initCapacity < 0)
			throw new IllegalArgumentException();

		count = 0;
		// A requested capacity of 0 becomes 1, so the modulo by table.length never divides by
		// zero.
		table = newTable(initCapacity == 0 ? 1 : initCapacity);
		loadFactor = 7500;
		// This must run after both table and loadFactor are set, since the threshold is derived
		// from them.
		updateThreshold();
		queue = new ReferenceQueue<K>();
	}

	/**
	 * Constructs a new empty map with the specified initial capacity and the
	 * specified load factor.
	 * 
	 * @param initCapacity
	 *            the initial capacity of the hash map.
	 * @param loadFactor
	 *            the load factor of the hash map.
	 */
	public WeakIdentityHashMap2(int initCapacity, float loadFactor)
	{
		if (initCapacity < 0 || !(loadFactor > 0.0F))
			throw new IllegalArgumentException();

		count = 0;
		table = newTable(initCapacity == 0 ? 1 : initCapacity);
		this.loadFactor = (int)(loadFactor * 10000);
		updateThreshold();
		queue = new ReferenceQueue<K>();
	}

	/**
	 * Copy constructor.
	 * 
	 * @param original
	 *            the map to be copied.
	 */
	public WeakIdentityHashMap2(Map<? extends K, ? extends V> original)
	{
		// Size to accommodate original.
		this(original.size() < 6 ? 11 : original.size() * 2);
		// Sizing example: fewer than 6 mappings gives 11 slots; 10 mappings gives 20 slots and a
		// threshold of 15.
		putAllFromMap(original);
	}

////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Removes all mappings from this identity hash map, leaving it empty.
	 */
	public void clear()
	{
		if (count > 0)
		{
			count = 0;
			java.util.Arrays.fill(table, null);
			modCount++;

			// Allow garbage collection of entries that are in the queue.
			while (queue.poll() != null)
			{
				// Intentionally blank.
			}
		}
	}

	/**
	 * Update the {@link #threshold} attribute. It is defined as the product of
	 * the current array size and {@link #loadFactor}.
	 */
	private void updateThreshold()
	{
		// Long arithmetic avoids int overflow. Example: 16 * 7500 / 10000 = 12. In int, length *
		// 7500 overflows once length passes about 286,000.
		threshold = (int)((long)table.length * (long)loadFactor / 10000L);
	}

	/**
	 * Tests whether the specified object reference is a key in this map.
	 * 
	 * @param key
	 *            possible key
	 * @return <tt>true</tt> if the specified object reference is a key in this
	 *         map
	 */
	public boolean containsKey(Object key)
	{
		return getEntry(key) != null;
	}

	/**
	 * Returns a set view of the mappings contained in this map.
	 * 
	 * @return a set view of the mappings contained in this map
	 */
	@SuppressWarnings("unchecked")
	public Set<Map.Entry<K, V>> entrySet()
	{
		expungeStaleEntries();
		return new WeakEntrySetView(this);
	}

	/**
	 * Returns a set view of the keys contained in this map.
	 * 
	 * @return a set view of the keys contained in this map
	 */
	@SuppressWarnings("unchecked")
	public Set<K> keySet()
	{
		expungeStaleEntries();
		if (keySetCache == null)
		{
			keySetCache = new WeakKeySetView(this);
		}
		return keySetCache;
	}

	/**
	 * Returns a collection view of the values contained in this map.
	 * 
	 * @return a collection view of the values contained in this map.
	 */
	@SuppressWarnings("unchecked")
	public Collection<V> values()
	{
		expungeStaleEntries();
		if (valuesCache == null)
		{
			valuesCache = new ValuesView2(this);
		}
		return valuesCache;
	}
	
	/**
	 * Returns the value in this identity hash map to which the specified key is
	 * mapped, or {@code null} if this map contains no mapping for the key.
	 */
	public V get(Object key)
	{
		// Expunging first means keys that were collected are never found.
		expungeStaleEntries();

		int index;
		WeakEntry<K, V> e;
		if (key != null)
		{
			// Clearing the sign bit keeps the remainder in 0..length-1, even for a negative
			// identity hash.
			index = (identityHash(key) & 0x7FFFFFFF)
							% table.length;
			// Search the linked list.
			for (e = table[index]; e != null; e = e.next)
			{
				if (key == e.get())
					return e.value;
			}
		}
		else
		{
			// Key is null. Check the zero element.
			for (e = table[0]; e != null; e = e.next)
			{
				// The null key always lives in bucket 0. It is marked by the flag because get()
				// returns null both for a null key and for a cleared reference.
				if (e.nullKey)
				{
					return e.value;
				}
			}
		}

		return null;
	}

	/**
	 * Retrieves the entry for the specified key.
	 * 
	 * @param key
	 *            the key to retrieve
	 * @return the mapping, or <tt>null</tt> if none exists.
	 */
	WeakEntry<K, V> getEntry(Object key)
	{
		expungeStaleEntries();
		int index;
		WeakEntry<K, V> e;
		if (key != null)
		{// Note: null key is hashed to 0
			index = (identityHash(key) & 0x7FFFFFFF)
							% table.length;
			// Search the linked list.
			for (e = table[index]; e != null; e = e.next)
			{
				if (key == e.get())
					return e;
			}
		}
		else
		{
			// Key is null. Check the zero element.
			for (e = table[0]; e != null; e = e.next)
			{
				if (e.nullKey)
				{
					return e;
				}
			}
		}

		return null;
	}

	/**
	 * Tests whether the specified object reference is a value in this map.
	 * 
	 * @param value
	 *            the value which is compared by reference (==)
	 * @return <tt>true</tt> if the specified object reference is a value <tt>in
	 *         this</tt> map.
	 */
	public boolean containsValue(Object value)
	{
		expungeStaleEntries();
		if (value != null)
		{
			int n = table.length;
			while (--n >= 0)
			{
				for (WeakEntry<K, V> e = table[n]; e != null; e = e.next)
				{
					// This skips entries whose key was collected but not yet expunged. A null-key
					// entry has get() == null but is live.
					if (e.get() == null && !e.nullKey)
						continue;
					if (value == e.value)
						return true;

				}
			}
		}
		else
		{
			int n = table.length;
			while (--n >= 0)
			{
				for (WeakEntry<K, V> e = table[n]; e != null; e = e.next)
				{
					if (e.get() == null && !e.nullKey)
						continue;
					if (e.value == null)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests if this map is empty.
	 * 
	 * @return <tt>true</tt> if this data structure is empty.
	 */
	public boolean isEmpty()
	{
		return size() == 0;
	}

	/**
	 * Removes the stale references from this data structure, if they exist.
	 */
	void expungeStaleEntries()
	{
		// Remove all entries whose WeakReferences were cleared
		// from the data structure.
		Reference<?> ref;
		while ((ref = queue.poll()) != null)
		{
			// Only this removal takes the queue's monitor; other operations on the table take no
			// lock.
			synchronized (queue)
			{
				// The cast holds because only WeakEntry instances are registered with this queue.
				removeEntry((WeakEntry)ref);
			}
		}
	}

	/**
	 * Removes the specified entry from this map, if contained.
	 * 
	 * @param entry
	 *            the element to remove.
	 */
	void removeEntry(WeakEntry<K, V> entry)
	{
		// For efficiency, we don't check the key and value, just the reference.
		int index = (entry.hash & 0x7FFFFFFF) % table.length;
		WeakEntry<K, V> e = table[index];
		WeakEntry<K, V> prev = null;

		// Scan the linked list for the exact entry, and remove it.
		while (e != null)
		{
			// Matching is by entry identity, so an entry already unlinked by remove or clear is
			// ignored and count stays unchanged.
			if (entry == e)
			{
				// Expunging also bumps modCount, so an open iterator fails after any call that
				// expunges a cleared entry.
				modCount++;
				if (prev == null)
					table[index] = e.next;
				else
					prev.next = e.next;
				count--;
				return;
			}

			prev = e;
			e = e.next;
		}
	}

////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Associates the specified value with the specified key in this map. Any
	 * previous value is replaced.
	 * 
	 * @param key
	 *            the key to associate the value with.
	 * @param value
	 *            the value to associate with <tt>key</tt>
	 * @return the old value previously associated with <tt>key</tt>, or
	 *         <tt>null</tt> if a new mapping was added
	 */
	public V put(K key, V value)
	{
		expungeStaleEntries();
		int index = 0;
		WeakEntry<K, V> e;
		if (key == null)
		{ // Special case for null key.
			for (e = table[0]; e != null; e = e.next)
			{
				if (e.nullKey)
					break;
			}
		}
		else
		{
			index = (identityHash(key) & 0x7FFFFFFF)
							% table.length;
			for (e = table[index]; e != null; e = e.next)
			{
				if (key == e.get())
					break;
			}
		}

		if (e == null)
		{
			modCount++;
			// count is incremented before the check. With 16 slots and a threshold of 12, the 13th
			// new key doubles the table to 32.
			if (++count > threshold)
			{
				rehash();
				// The index must be recomputed because the table length changed.
				index = key == null ? 0 : (identityHash(key) & 0x7FFFFFFF)
								% table.length;
			}
			// New entries are pushed at the head of the chain.
			e = new WeakEntry<K, V>(key, value, queue);
			e.next = table[index];
			table[index] = e;
			return null;
		}
		else
		{
			V oldValue = e.value;
			e.value = value;
			return oldValue;
		}
	}

	/**
	 * Increases the capacity of and internally reorganizes this map, in order
	 * to accommodate and access its entries more efficiently. This method is
	 * called automatically when the number of keys in this map exceeds its
	 * current capacity and load factor.
	 */
	private void rehash()
	{
		int newCapacity = table.length << 1;
		if (newCapacity == 0)
			newCapacity = 1;

		WeakEntry<K, V>[] newTable = newTable(newCapacity);
		for (int i = 0, n = table.length; i < n; ++i)
		{
			WeakEntry<K, V> e = table[i];
			while (e != null)
			{
				// Compute the entry's slot in the new table.
				int index = e.nullKey ? 0 : (e.hash & 0x7FFFFFFF)
								% newCapacity;

				WeakEntry<K, V> d = e;
				// Advance first, because d.next is overwritten just below.
				e = e.next;

				// Insert the entry into the new table.
				d.next = newTable[index];
				newTable[index] = d;
			}
		}
		table = newTable;
		updateThreshold();
	}

	/**
	 * Copy all of the mappings from the specified map to this map These mappings
	 * will replace any mappings that this map had for any of the keys
	 * currently in the specified map.
	 * 
	 * @param that
	 *            the map to copy from.
	 */
	public void putAll(Map<? extends K, ? extends V> that)
	{
		putAllFromMap(that);
	}

	/**
	 * Removes the mapping for this key from this map if present.
	 * 
	 * @param key
	 *            key whose mapping is to be removed from the map.
	 * @return previous value associated with specified key, or <tt>null</tt> if
	 *         there was no mapping for key. A <tt>null</tt> return can also
	 *         indicate that the map previously associated <tt>null</tt> with the
	 *         specified key.
	 */
	public V remove(Object key)
	{
		expungeStaleEntries();
		WeakEntry<K, V> prev = null, e;
		int index;

		if (key == null)
		{ // Special case for null key.
			e = table[index = 0];
			while (e != null && !e.nullKey)
			{
				prev = e;
				e = e.next;
			}
		}
		else
		{
			index = (identityHash(key) & 0x7FFFFFFF)
							% table.length;
			e = table[index];
			// Cleared entries return null from get(), so they never match a non-null key.
			while (e != null && key != e.get())
			{
				prev = e;
				e = e.next;
			}
		}

		if (e == null)
			return null;

		modCount++;
		if (prev == null)
			table[index] = e.next;
		else
			prev.next = e.next;
		count--;
		return e.value;
	}

	/**
	 * Returns the number of key-value mappings in this data structure.
	 * 
	 * @return the number of key-value mappings in this data structure
	 */
	public int size()
	{
		expungeStaleEntries();
		return count;
	}

	/**
	 * Copies all of the mappings from the specified map to this map. These
	 * mappings will replace any mappings that this map had for any of the keys
	 * currently in the specified map.
	 * 
	 * @param that
	 *            the map to copy from.
	 */
	private void putAllFromMap(Map<? extends K, ? extends V> that)
	{
		// A map whose entrySet() is null is ignored.
		if (that.entrySet() != null)
			super.putAll(that);
	}

////////////////////////////////////////////////////////////////////////////////////////	

	static int identityHashOf(Object object) {
		// Package access to the identity hash, used by WeakEntry.
		return identityHash(object);
	}
	 
}
