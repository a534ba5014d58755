package com.talnolio.reload;

import com.talnolio.jrebelbase.facade.VersionFacade;

/**
 * Registers a class loader the agent does not manage yet, through its origin loader.
 */
public final class CustomLoaderRegistrar {

  public static void checkAndRegisterCustomClassLoader(ClassLoader loader) {
    // Loaders that already have a reload group, and the JDK's delegating reflection loaders, are
    // left alone.
    if (ReloadSupport.forLoader(loader) != null || DelegatingLoaderFilter.isDelegating(loader)) {
      return;
    }
    // With no origin (a null loader) nothing is registered.
    ClassLoader origin = (ClassLoader) VersionFacade.getOrigin(loader);
    if (origin != null) {
      ReloadSupport.registerLoader(origin);
    }
  }
}
