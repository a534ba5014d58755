package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;

public class IdentityHashes {

  /**
   * @return the system identity hash of the class, or the hash computed by its module's container when the class
   *         belongs to a reload module.
   */
  public static int getClassHashCode(Class<?> cls) {
    // Before any reload every class keeps its system identity hash.
    if (ReloadState.beforeReload()) {
      return System.identityHashCode(cls);
    }
    else {
      ReloadModule module = ModuleRegistry.getModuleForClass(cls);
      return module == null ? System.identityHashCode(cls) : module.getContainer().identityHash(cls);
    }
  }

  /**
   * After a reload, versioned objects and arrays hash as their original. Every version of an
   * object then shares one hash, and classes go through getClassHashCode.
   */
  public static int getIdentityHashCode(Object object) {
    // before reload the plain system identity hash is used
    if (ReloadState.beforeReload()) {
      ;
    }
    else if (object instanceof Class) {
      return getClassHashCode((Class<?>)object);
    }
    else if (object instanceof VersionedObject) {
      object = ((VersionedObject)object)._jr$gOrg();
    }
    else if (object instanceof Object[]) {
      object = ArrayFacade.arrayOriginal((Object[])object);
    }

    return System.identityHashCode(object);
  }
}
