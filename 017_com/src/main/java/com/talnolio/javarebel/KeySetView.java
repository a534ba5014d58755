package com.talnolio.javarebel;

import java.util.Iterator;

/**
 * A set view of the keys contained in a map.
 * 
 */
class KeySetView extends AbstractSetView {

	/** The {@link MapBase} parent of this view. */
	private final MapBase map;

	/**
	 * Constructs a view for the specified map.
	 * 
	 * @param m The map view of the collection.
	 */
	KeySetView(final MapBase m) {
		// This is a live view: size and contains read the map on every call.
		map = m;
	}

	/** {@inheritDoc} */
	public int size() {
		return map.size();
	}

	/** {@inheritDoc} */
	public boolean contains(final Object obj) {
		return map.containsKey(obj);
	}

	/** {@inheritDoc} */
	public Iterator iterator() {
		return new KeySetIterator(this);
	}

	/** @return The map of which this is a view. */
	static MapBase getMap(final KeySetView kv) {
		// This gives access to the backing map from outside the instance.
		return kv.map;
	}
}
