/*
 * Decides whether a class reload may go ahead under the current license, and registers custom
 * class loaders for reloading through the origin loader that VersionFacade reports.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.LicenseChecker;
import com.talnolio.javarebel.LicenseFeature;
import com.talnolio.javarebel.ReloadSettings;
import com.talnolio.jrebelbase.facade.VersionFacade;

import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;

public final class ReloadManager {
  /**
   * A null origin leaves the loader unregistered, with no error.
   */
  private static void registerOrigin(ClassLoader cl) {
    ClassLoader origin = (ClassLoader) VersionFacade.getOrigin(cl);
    if (origin != null) {
      ReloadSupport.registerLoader(origin);
    }
  }

  /**
   * Returns true when LicenseChecker accepts the requested features for the current platform;
   * otherwise it throws if ReloadSettings demands class reloading, else returns false so the
   * caller can skip the reload.
   */
  public static boolean checkValidLicense(final Set<Class<?>> changedClasses,
                                                 final Set<LicenseFeature> reloadTypes) {
    if (!LicenseChecker.hasValidLicense(reloadTypes, IntegrationFactory.getInstance().isPartnerPlatform())) {
      if (ReloadSettings.isClassReloadRequired()) {
        throw new RuntimeException("Class reloading should be enabled");
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Calling it again for a loader is harmless once ReloadSupport knows a group for it, since that
   * loader is then skipped.
   */
  public static void checkAndRegisterCustomClassLoader(ClassLoader cl) {
    // Skips loaders that already have a reload group and delegating reflection loaders. Only the
    // remaining ones have their origin registered.
    if (ReloadSupport.forLoader(cl) == null && !DelegatingLoaderFilter.isDelegating(cl)) {
      registerOrigin(cl);
    }
  }
}
