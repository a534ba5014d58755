package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A WeakReference with stored hashCode.
 *
 */
class ArrayWeakRef extends WeakReference<Object[]> {

    /**
     * The hash is kept from construction, so it stays the same after the referent is cleared and
     * the entry can still be found and removed.
     */
    private final int hash;

    public ArrayWeakRef(Object[] array, ReferenceQueue<Object[]> queue) {
        super(array, queue);
        // Arrays hash by identity. A null array throws NullPointerException here.
        this.hash = array.hashCode();
    }

    @Override
    public int hashCode() {
        return hash;
    }

	@Override
	public boolean equals(Object other) {
		Object referent = this.get();
		// Equal to the referenced array itself or to any reference to the same array
		return (other == referent) || (other instanceof WeakReference && ((WeakReference)other).get() == referent);
	}
}
