package com.talnolio.javarebel;

import java.util.Set;

/**
 * Maps the origin instance of reloaded objects to their current instance.
 */
public class OriginTracker {
  private final ObjectIdentityMap<ReloadableObject, ReloadableObject> originMap = new ObjectIdentityMap<ReloadableObject, ReloadableObject>();
  private boolean isEnum(Object enu) {
    return enu instanceof Enum;
  }
  /**
   * Enums are never removed; the key is the object's origin, compared by identity.
   */
  synchronized void removeOrigin(ReloadableObject origin) {
    if(origin != null && !isEnum(origin)) {
      originMap.remove(origin._jr$gOrg());
    }
  }
  public synchronized int size() {
    return originMap.size();
  }
  public synchronized Set<ReloadableObject> snapshotKeys() {
    ObjectIdentityMap<ReloadableObject, ReloadableObject> snapshot = new ObjectIdentityMap<ReloadableObject, ReloadableObject>(originMap);
    return snapshot.keySet();
  }
  /**
   * Skips objects with no share or that are their own origin. Enums are always mapped; others only
   * when not current and _jr$xAny holds.
   */
  public synchronized void registerOrigin(ReloadableObject current) {
    if(current == null) {
      return;
    }
    InstanceShare sw = current._jr$gShr();
    if(null == sw || sw.getOrigin() == current) {
      return;
    }
    if(isEnum(current) || current != sw.getCurrent() && current._jr$xAny()) {
      originMap.put(sw.getOrigin(), current);
    }
  }
  /**
   * Null when nothing is tracked.
   */
  public synchronized ReloadableObject findOrigin(ReloadableObject current) {
    if(current == null || originMap.isEmpty()) {
      return null;
    }
    return originMap.get(current._jr$gOrg());
  }
}
