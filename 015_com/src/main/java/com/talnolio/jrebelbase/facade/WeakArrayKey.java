/*
 * Weak key for an Object[] that keeps the array's identity hash, so its hash stays stable after
 * the array is collected. Equality holds against the same array or any weak reference to it, so
 * lookups can use the raw array.
 */
package com.talnolio.jrebelbase.facade;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class WeakArrayKey extends WeakReference<Object[]> {
  private final int hash;

  public WeakArrayKey(Object[] referent, ReferenceQueue<Object[]> q) {
    super(referent, q);
    hash = referent.hashCode();
  }

  public int hashCode() {
    return hash;
  }

  public boolean equals(Object other) {
    Object[] ref = get();
    return other == ref || (other instanceof WeakReference && ((WeakReference<?>)other).get() == ref);
  }

}
