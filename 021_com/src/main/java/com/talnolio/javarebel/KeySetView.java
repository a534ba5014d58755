/*
 * Set view over a SegmentedHashMap that holds no elements of its own: size, membership, removal
 * and clearing all go straight to the map.
 */
package com.talnolio.javarebel;

import java.util.AbstractSet;
import java.util.Iterator;

final class KeySetView extends AbstractSet {
	private final SegmentedHashMap map;
	
	KeySetView(SegmentedHashMap map) {
		this.map = map;
	}
	
	public final Iterator iterator() {
		return new ValueWrapper(map);
	}
	
	public final int size() {
		return this.map.size();
	}
	
	public final boolean contains(Object value) {
		return this.map.containsKey(value);
	}
	
	public final boolean remove(Object value) {
		// Reports true only when the map returned a non-null previous value.
		if (this.map.remove(value) != null) return true;
		return false;
	}
	
	public final void clear() {
		this.map.clear();
	}
}
