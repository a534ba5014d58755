/*
 * Keeps a map from each versioned object's origin to the object registered for it, guarded by the
 * instance lock. register adds entries, lookup resolves an object through its origin, and remove
 * drops entries and sets a changed flag. commit rebuilds the map only after such a removal.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.WeakIdentityHashMap2;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.facade.SharedOrigin;

import java.util.Set;

class ReloadObjectMap {
  private WeakIdentityHashMap2<VersionedBase, VersionedBase> originMap = new WeakIdentityHashMap2<VersionedBase, VersionedBase>();
  private boolean changed = false;

  private boolean isEnumValue(Object value) {
    return value instanceof Enum;
  }

  synchronized void remove(VersionedBase value) {
    if ((value != null) && !isEnumValue(value)) {
      if (originMap.remove(value._jr$gOrg()) != null) changed = true;
    }
  }

  public synchronized int size() {
    return originMap.size();
  }

  public synchronized Set<VersionedBase> keys() {
    // The key set is taken from a fresh copy of the map built under the lock.
    return new WeakIdentityHashMap2<VersionedBase, VersionedBase>(originMap).keySet();
  }

  public synchronized void commit() {
    if (!changed) return;
    originMap = new WeakIdentityHashMap2<VersionedBase, VersionedBase>(originMap);
    changed = false;
  }

  public synchronized void register(VersionedBase value) {
    if (value == null) return;
    SharedOrigin shared = value._jr$gShr();
    if (shared == null || shared.getOrigin() == value) return;
    // Enum values are always recorded; other values only when they are not the shared current
    // object and _jr$xAny() reports true.
    if (isEnumValue(value) || (value != shared.getCurrent() && value._jr$xAny())) {
      originMap.put(shared.getOrigin(), value);
    }
  }

  public synchronized VersionedBase lookup(final VersionedBase value) {
    if (value == null) return null;
    if (originMap.isEmpty()) return null;
    return originMap.get(value._jr$gOrg());
  }

}
