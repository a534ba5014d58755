/*
 * Presents the keys of a BackingMap as a live set. Size, membership, removal and clear all go
 * straight to the map, and iteration walks its nodes.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

final class KeySetView2 extends AbstractSetView {
	
	private final BackingMap map;
	
	KeySetView2(BackingMap map){
		this.map = map;
	}

	public Iterator iterator() {
		return new NodeIterator(this.map);
	}

	public int size() {
		return this.map.size();
	}

	public boolean contains(Object o) {
		return this.map.containsKey(o);
	}

	public boolean remove(Object o) {
		return this.map.remove(o) != null;
	}

	public void clear() {
		this.map.clear();
	}
	
}
