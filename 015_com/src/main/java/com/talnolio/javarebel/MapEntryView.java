/*
 * A table node that also serves as a Map.Entry tied to its owning HashTable, using reference
 * identity rather than equals for equality and hashing.
 */
package com.talnolio.javarebel;

import java.util.Map;

class MapEntryView<K, V> extends HashNode<K, V> {
	private final HashTable<K, V> owner;

	MapEntryView(HashTable<K, V> owner, K key, V value) {
		super(key, value);
		this.owner = owner;
	}

	public Object clone() {
		return super.clone();
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof Map.Entry) {
			Map.Entry that = (Map.Entry) o;
			return this.key == that.getKey()
					&& this.value == that.getValue();
		} else {
			return false;
		}
	}

	/**
	 * Combines identity hashes to match the reference-based equals; when key and value are the
	 * same object the result is 0, since x ^ x is 0.
	 */
	public int hashCode() {
		return System.identityHashCode(key)
				^ System.identityHashCode(value);
	}

	public String toString() {
		return key + "=" + value;
	}

	/**
	 * Assigns a new value to this map entry in both the underlying map and this map entry.
	 */
	public V setValue(V newValue) {
		// Updating the node and then calling put keeps the table's mapping for this key in step
		// with the entry.
		final V oldValue = super.setValue(newValue);
		owner.put(this.key, newValue);
		return oldValue;
	}
}
