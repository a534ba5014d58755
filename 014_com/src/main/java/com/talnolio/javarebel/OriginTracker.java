/*
 * Keeps an identity-keyed map from origin objects to later instances, with every public operation
 * synchronized on the tracker. registerOrigin adds entries keyed by the InstanceState origin,
 * findOrigin and removeOrigin look them up or drop them by the object's _jr$gOrg() result, and
 * snapshotKeys hands out keys of a copy.
 */
package com.talnolio.javarebel;

import java.util.Set;

/**
 * Maps the origin instance of reloaded objects to their current instance.
 */
public class OriginTracker {
  private final java.util.IdentityHashMap<Reloadable, Reloadable> originMap = new java.util.IdentityHashMap<Reloadable, Reloadable>();
  private boolean isEnum(Object enu) {
    return enu instanceof Enum;
  }
  synchronized void removeOrigin(Reloadable origin) {
    if(origin != null && !isEnum(origin)) {
      originMap.remove(origin._jr$gOrg());
    }
  }
  public synchronized int size() {
    return originMap.size();
  }
  /**
   * The copy is taken under the lock, so the returned key set does not change when origins are
   * registered or removed later.
   */
  public synchronized Set<Reloadable> snapshotKeys() {
    java.util.IdentityHashMap<Reloadable, Reloadable> snapshot = new java.util.IdentityHashMap<Reloadable, Reloadable>(originMap);
    return snapshot.keySet();
  }
  /**
   * Objects without an InstanceState, or that are their own origin, are skipped; otherwise enums
   * are always recorded, and other objects only when they differ from the state's current instance
   * and _jr$xAny() is true.
   */
  public synchronized void registerOrigin(Reloadable current) {
    if(current == null) {
      return;
    }
    InstanceState sw = current._jr$gShr();
    if(null == sw || sw.getOrigin() == current) {
      return;
    }
    if(isEnum(current) || current != sw.getCurrent() && current._jr$xAny()) {
      originMap.put(sw.getOrigin(), current);
    }
  }
  public synchronized Reloadable findOrigin(Reloadable current) {
    if(current == null || originMap.isEmpty()) {
      return null;
    }
    return originMap.get(current._jr$gOrg());
  }
}
