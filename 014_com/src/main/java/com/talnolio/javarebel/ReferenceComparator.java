/*
 * Compares references so that different versions of the same reloaded object or class count as
 * equal. ifAcmp returns true when the two are not equal under these rules. compareClass reduces
 * both classes to their origin class through VersionResolver.
 */
package com.talnolio.javarebel;

public class ReferenceComparator {
  public static boolean ifAcmp(Object lhs, Object rhs) {
    return ifAcmpInternal(lhs, rhs);
  }

  public static boolean ifAcmpInternal(Object lhs, Object rhs) {
    // Before any reload, the comparison is plain identity.
    if (ReloadState.beforeReload()) {
      return lhs != rhs;
    }
    if (lhs == rhs) {
      return false;
    }

    if (lhs instanceof Reloadable && rhs instanceof Reloadable) {
      return !compareObject((Reloadable) lhs, (Reloadable) rhs);
    } else if (lhs instanceof Class && rhs instanceof Class) {
      return !compareClass((Class<?>) lhs, (Class<?>) rhs);
    } else {
      return lhs != rhs;
    }
  }

  public static boolean compareObject(Reloadable lhs, Reloadable rhs) {
    if (ReloadState.beforeReload()) {
      return lhs == rhs;
    }
    if (lhs == rhs) {
      return true;
    }

    Reloadable lRel = lhs;
    Reloadable rRel = rhs;
    // Only the left side's update flag is checked; updated objects are equal when both return the
    // same origin object from _jr$gOrg.
    if (lhs._jr$iUpd()) {
      return compareOrigins(lhs, rhs);
    } else if ((Object) lRel instanceof Class && (Object) rRel instanceof Class) {
      return compareClass((Class<?>) (Object) lRel, (Class<?>) (Object) rRel);
    }

    // both object are reloaded but their implementation does not follow Reloadable contract
    return false;
  }

  private static boolean compareOrigins(Reloadable lhs, Reloadable rhs) {
   return lhs._jr$gOrg() == rhs._jr$gOrg();
  }

  public static boolean compareClass(Class<?> lhs, Class<?> rhs) {
    if (lhs == rhs) return true;

    Class<?> lOrig = VersionResolver.getOriginClass(lhs);
    Class<?> rOrig = VersionResolver.getOriginClass(rhs);

    return lOrig == rOrig;
  }
}
