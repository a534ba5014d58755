/*
 * Gives identity hash codes that survive class reloading: before reload both methods use
 * System.identityHashCode, while afterwards classes with a defining module hash by their group's
 * class identity, and reloadable objects and arrays hash as the object that _jr$gOrg or
 * arrayOriginal returns.
 */
package com.talnolio.javarebel;

public class IdentityHashes {
  
  public static int getClassHashCode(Class<?> c) {
    if (ReloadState.beforeReload()) return System.identityHashCode(c);
    Module parent = ReloadRegistry.getDefiningModule(c);
    if (parent == null) return System.identityHashCode(c);
    ReloadModuleGroup g = parent.getContainer();
    return g.getClassIdentity(c);
  }
  
  
  public static int getIdentityHashCode(Object o) {
    if (!ReloadState.beforeReload()) {
      if (o instanceof Class) {
        return getClassHashCode((Class) o);
      }
      if (o instanceof Reloadable) {
        o = ((Reloadable)o)._jr$gOrg();
      } else
      if (o instanceof Object[]) {
        o = ArrayRedirector.arrayOriginal((Object[])o);
      }
    }
    return System.identityHashCode(o);
  }
  
  
}
