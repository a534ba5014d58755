/*
 * Presents a HashTable's entries as a live set. Size, clear and removal act on the table directly,
 * membership is checked by key lookup, and iteration walks the table's nodes through HashIterator.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Map;

class EntrySet<KT, VT> extends AbstractSetBase<Map.Entry<KT, VT>> {
	private final HashTable<KT, VT> map;

	public EntrySet(HashTable<KT, VT> map) {
		this.map = map;
	}

	HashTable<KT, VT> getMap() {
		return this.map;
	}

	public int size() {
		return map.size;
	}

	public void clear() {
		map.clear();
	}

	public boolean remove(Object o) {
		if (contains(o)) {
			map.remove(((Map.Entry) o).getKey());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds the node by key, then uses the node's equals, which compares key and value by
	 * reference, so an equal but distinct value is not contained.
	 */
	public boolean contains(Object o) {
		if (o instanceof Map.Entry) {
			final Map.Entry e = (Map.Entry) o;
			final MapEntryView node = map.findNode(e.getKey());
			return node != null && node.equals(o);
		}
		return false;
	}

	public Iterator<Map.Entry<KT, VT>> iterator() {
		return new HashIterator<>(new NodeToEntry(this), map);
	}
}
