/*
 * Reference comparison that, after a reload, can treat different versions of one object or class
 * as the same. ifAcmp answers "are these different" and is the inverse of compareObject and
 * compareClass. Before the first reload, ifAcmpInternal and compareObject fall back to plain
 * reference checks.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.VersionedObject;

public class IdentityComparator {
  public static boolean ifAcmp(Object obj1, Object obj2) {
    return ifAcmpInternal(obj1, obj2);
  }

  public static boolean trueEquals(Object obj1, Object obj2) {
    return obj1 == obj2;
  }

  /**
   * Returns true when the objects count as different. Versioned pairs go through compareObject and
   * class pairs through compareClass, and any other pair is compared by reference.
   */
  public static boolean ifAcmpInternal(Object obj1, Object obj2) {
    if (ReloadState.beforeReload()) {
      return obj1 != obj2;
    }
    if (obj1 == obj2) {
      return false;
    }
    if (obj1 instanceof VersionedObject && obj2 instanceof VersionedObject) {
      return !compareObject((VersionedObject)obj1, (VersionedObject)obj2);
    }
    if (obj1 instanceof Class && obj2 instanceof Class) {
      return !compareClass((Class<?>)obj1, (Class<?>)obj2);
    }
    return obj1 != obj2;
  }


  public static boolean compareObject(VersionedObject obj1, VersionedObject obj2) {
    if (ReloadState.beforeReload()) {
      return obj1 == obj2;
    }
    if (obj1 == obj2) {
      return true;
    }
    // When obj1's _jr$iUpd flag is set, the result depends on whether both objects report the same
    // _jr$gOrg value. Otherwise only a class pair can still match.
    if (obj1._jr$iUpd()) {
      return sameOrigin(obj1, obj2);
    } else {
      if ((Object)obj1 instanceof Class && (Object)obj2 instanceof Class) {
        return compareClass((Class<?>)(Object)obj1, (Class<?>)(Object)obj2);
      } else {
        return false;
      }
    }
  }

  private static boolean sameOrigin(VersionedObject obj1, VersionedObject obj2) {
    return obj1._jr$gOrg() == obj2._jr$gOrg();
  }


  public static boolean compareClass(Class<?> class1, Class<?> class2) {
    // Two distinct Class objects match when VersionFacade maps both to the same origin class.
    return class1 == class2 || VersionFacade.getOriginClass(class1) == VersionFacade.getOriginClass(class2);
  }

}
