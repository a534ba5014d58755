/*
 * Registers class loaders for reloading, waits for or switches reloading on and off, and checks
 * license modules. The license check creates the shared module registry on its first call and
 * keeps it. Registration works on a loader's resolved origin.
 */
package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;

public final class ReloadManager {
  private static ModuleRegistry registry;

  public static void register(ClassLoader loader) {
    // Registration uses the loader's resolved origin. A null origin ends the call without
    // registering anything.
    loader = (ClassLoader) ClassLoaderResolver.getOrigin(loader);
    if (loader == null) {
      return;
    }

    ClassLoaderRegistry.registerClassLoader(loader);
  }

  public static void waitForReload() {
    ReloadController.awaitReload();
  }

  public static void disableReloading() {
    ReloadController.disable();
  }
  
  public static void enableReloading() {
    ReloadController.enable();
  }

  public static boolean checkValidLicense(Set<Class<?>> classes, Set<LicenseModule> licenseModules) {
    // The registry is created only on the first license check and reused after that.
    if (registry == null) {
      registry = ModuleRegistry.getInstance("Modules");
    }
    
    if (!LicenseValidator.isValid(licenseModules, IntegrationFactory.getInstance().isPartnerPlatform())) {
      // An invalid license throws only when class reloading is required. Otherwise the caller just
      // gets false.
      if (ReloadSettings.isClassReloadRequired()) {
        throw new RuntimeException("Class reloading should be enabled");
      } else {
        return false;
      }
    }
    
    return true;
  }

  /**
   * Registers the class loader unless it is already registered or excluded,
   * so that the same class loader is not registered twice.
   */
  public static void checkAndRegisterCustomClassLoader(ClassLoader loader) {

    if (ClassLoaderRegistry.isRegistered(loader)) return;
    if (ClassLoaderExclusions.isExcluded(loader)) return;

    // register resolves the origin itself, so the loader is passed on unchanged.
    ReloadManager.register(loader);
  }

}
