/*
 * Weak map key for an array, matched by referent identity with a hash fixed at construction.
 */
package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class WeakArrayKey extends WeakReference<Object[]> {

    private final int hash;

    public WeakArrayKey(Object[] key, ReferenceQueue<Object[]> queue) {
        super(key, queue);
        hash = key.hashCode(); // cached because the referent may be collected
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Equal when obj is the referent itself or any WeakReference to the same array. Once cleared,
     * a key equals any cleared WeakReference.
     */
    @Override
    public boolean equals(Object obj) {
        Object ref = get();
        return obj == ref || (obj instanceof WeakReference && ((WeakReference<?>)obj).get() == ref);
    }
}
