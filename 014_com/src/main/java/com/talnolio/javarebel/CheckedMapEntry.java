/*
 * Map entry wrapper whose setValue passes the new value through CollectionUtil.checkedValue with
 * valueType, while the key is never checked and reads, equals and hashCode use the wrapped entry.
 */
package com.talnolio.javarebel;

import java.util.Map;

@SuppressWarnings({"unchecked"})
class CheckedMapEntry<K, V> implements Map.Entry<K, V> {

	final Map.Entry<K, V> entry;
	final Class<V> valueType;
	
	public CheckedMapEntry(Map.Entry<K, V> entry, Class<V> valueType) {
		// A null entry fails here at construction rather than on first use.
		if (entry == null) throw new NullPointerException("e == null");
		this.entry = entry;
		this.valueType = valueType;
	}

	@Override
	public K getKey() {
		return entry.getKey();
	}

	@Override
	public V getValue() {
		return entry.getValue();
	}

	@Override
	public V setValue(V value) {
		return entry.setValue(CollectionUtil.checkedValue(value, valueType));
	}
	
	@Override
	public boolean equals(Object o) {
		return entry.equals(o);
	}

	@Override
	public int hashCode() {
		return entry.hashCode();
	}
}
