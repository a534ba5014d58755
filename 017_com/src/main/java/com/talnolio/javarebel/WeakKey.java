package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Represents a weak reference to some object so it can be used as a key in a map.
 * 
 */
class WeakKey extends WeakReference implements Key {

	/** The hash value of the referent. */
	private int hash;

	/**
	 * Creates a new weak key.
	 * 
	 * @param ref The referent object.
	 * @param queue Queue to register with.
	 */
	public WeakKey(final Object ref, final ReferenceQueue queue) {
		super(ref, queue);
		// The superclass constructor must run first, so the null check comes after it.
		if (ref == null) {
			throw new NullPointerException();
		}
		// The hash is captured now, so it stays stable after the referent is cleared and the map
		// can still locate the entry.
		hash = System.identityHashCode(ref);
	}

	/**
	 * Returns this object's original hash code.
	 * Fits with the requirements of {@link Object#hashCode()}
	 */
	@Override
	public int hashCode() {
		return hash;
	}

	/**
	 * Equal to itself and to any key whose referent is the same instance.
	 */
	@Override
	public boolean equals(final Object other) {
		// Checking other == this keeps a cleared key equal to itself, once get() returns null.
		return other == this || other instanceof Key && ((Key) other).get() == get();
	}
}
