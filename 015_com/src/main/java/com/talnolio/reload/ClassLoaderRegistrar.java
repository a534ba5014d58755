/*
 * Registers the origin of an unmanaged class loader with ClassReloader; managed loaders and
 * loaders without an origin are left alone.
 */
package com.talnolio.reload;

import com.talnolio.jrebelbase.facade.OriginAccess;

public final class ClassLoaderRegistrar {

  public static void checkAndRegisterCustomClassLoader(ClassLoader loader) {
    if (LoaderCheck.isManaged(loader)) return; // short-circuit

    ClassLoader origin = (ClassLoader) OriginAccess.getOrigin(loader);
    if (origin != null) {
      ClassReloader.initLoader(origin);
    }
  }
}
