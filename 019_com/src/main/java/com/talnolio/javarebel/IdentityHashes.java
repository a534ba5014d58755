/*
 * Computes identity hash codes; in the initial registry state this is plain
 * System.identityHashCode. Otherwise classes use their defining module's hash registry, reloadable
 * objects hash via _jr$gOrg, and object arrays via ArrayIdentity.originalOf.
 */
package com.talnolio.javarebel;

public class IdentityHashes {

  public static int getClassHashCode(Class<?> clazz) {
    if (!ReloadRegistry.isInitialState()) {
      ReloadModule mod = ReloadRegistry.getDefiningModule(clazz);
      return mod == null ? System.identityHashCode(clazz) : mod.getHashRegistry().hashCodeOf(clazz);
    } else {
      return System.identityHashCode(clazz);
    }
  }

  public static int getIdentityHashCode(Object obj) {
    if (!ReloadRegistry.isInitialState()) {
      if (obj instanceof Class<?>) {
        return getClassHashCode((Class<?>) obj);
      } else if (obj instanceof Reloadable) {
        obj = ((Reloadable)obj)._jr$gOrg();
      } else if (obj instanceof Object[]) {
        obj = ArrayIdentity.originalOf((Object[])obj);
      }
    }
    return System.identityHashCode(obj);
  }
  
}
