package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.VersionedBase;

/**
 * Identity hash codes that stay the same across reloads: every version of an object, class or
 * object array hashes as its origin, so the hashes agree with IdentityFacade's comparisons.
 */
public class ObjectHashes {

  /**
   * Before any reload this is the system identity hash; after it, the hash of the origin class.
   */
  public static int getClassHashCode(Class<?> cls) {
    if (ReloadState.beforeReload()) {
      return System.identityHashCode(cls);
    }
    return System.identityHashCode(VersionFacade.getOriginClass(cls));
  }

  public static int getIdentityHashCode(Object object) {
    if (ReloadState.beforeReload()) {
      return System.identityHashCode(object);
    }
    if (object instanceof Class) {
      return getClassHashCode((Class<?>) object);
    }
    if (object instanceof VersionedBase) {
      return getObjectHashCode((VersionedBase) object);
    }
    if (object instanceof Object[]) {
      object = ArrayForwarder.arrayOriginal((Object[]) object);
    }
    return System.identityHashCode(object);
  }

  /**
   * The default hashCode of versioned objects. Only an updated object hashes as its origin, as
   * IdentityFacade.compareObject compares origins only then.
   */
  public static int getObjectHashCode(VersionedBase object) {
    if (!ReloadState.beforeReload() && object._jr$iUpd()) {
      return System.identityHashCode(object._jr$gOrg());
    }
    return System.identityHashCode(object);
  }

  /**
   * hashCode of an array: identityHash is the hash the array itself gave. After a reload an
   * object array hashes as its origin array.
   */
  public static int getArrayHashCode(Object array, int identityHash) {
    if (ReloadState.beforeReload() || !(array instanceof Object[])) {
      return identityHash;
    }
    return System.identityHashCode(ArrayForwarder.arrayOriginal((Object[]) array));
  }
}
