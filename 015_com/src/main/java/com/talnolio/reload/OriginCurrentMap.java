/*
 * Maps each origin object, by identity, to a newer object that shares its state, so callers can
 * look up what stands in for an origin. Every method is synchronized on the instance.
 */
package com.talnolio.reload;

import java.util.IdentityHashMap;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.facade.SharedObjectState;

import java.util.Set;

@SuppressWarnings("javadoc")
class OriginCurrentMap {

  private final IdentityHashMap<VersionedObject, VersionedObject> originToCurrent = new IdentityHashMap<VersionedObject, VersionedObject>();

  private boolean isEnumInstance(Object obj) {
    return (obj instanceof Enum<?>);
  }

  synchronized void unregister(VersionedObject obj) {
    if (obj == null || isEnumInstance(obj)) return;

    originToCurrent.remove(obj._jr$gOrg());
  }

  public synchronized int size() {
    return originToCurrent.size();
  }

  public synchronized Set<VersionedObject> getOrigins() {
    // Keys of a copy, so the returned set does not follow later registrations or removals.
    return new IdentityHashMap<VersionedObject, VersionedObject>(originToCurrent).keySet();
  }

  public synchronized void register(VersionedObject obj) {
    if (obj == null) return;

    final SharedObjectState sharedState = obj._jr$gShr();
    if (sharedState == null) return;
    VersionedObject origin = sharedState.getOrigin();
    // The origin never maps to itself.
    if (origin == obj) {
      // this is the origin object
      return;
    }
    // && binds tighter than ||, so past the checks above enum instances are always recorded, while
    // others are recorded only when not the shared state's current object and _jr$xAny() holds.
    if (isEnumInstance(obj) || obj != sharedState.getCurrent() && obj._jr$xAny()) {
      originToCurrent.put(origin, obj);
    }
  }

  public synchronized VersionedObject lookup(VersionedObject origin) {
    if (origin != null && !originToCurrent.isEmpty()){
      return originToCurrent.get(origin);
    }
    return null; // not productive to do lookup if map is empty
  }

}
