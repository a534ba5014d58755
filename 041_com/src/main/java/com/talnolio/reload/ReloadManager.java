package com.talnolio.reload;

import com.talnolio.javarebel.ClassLoaderOrigins;
import com.talnolio.javarebel.LicenseChecker;
import com.talnolio.javarebel.LicenseFeature;
import com.talnolio.javarebel.ReloadSettings;

import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;

public final class ReloadManager {
  private static void registerOrigin(ClassLoader cl) {
    // getOrigin returns an untyped value that is cast here. A null result means no origin is
    // known, and nothing is registered.
    ClassLoader origin = (ClassLoader) ClassLoaderOrigins.getOrigin(cl);
    if (origin != null) {
      ReloadRegistry.register(origin);
    }
  }

  public static boolean checkValidLicense(final Set<Class<?>> changedClasses,
                                                 final Set<LicenseFeature> reloadTypes) {
    // Without a valid license for the requested features, the outcome depends on ReloadSettings.
    // If class reload is required this throws; otherwise it returns false and the caller goes on
    // without reloading.
    if (!LicenseChecker.hasValidLicense(reloadTypes, IntegrationFactory.getInstance().isPartnerPlatform())) {
      if (ReloadSettings.isClassReloadRequired()) {
        throw new RuntimeException("Class reloading should be enabled");
      } else {
        return false;
      }
    }
    return true;
  }

  public static void checkAndRegisterCustomClassLoader(ClassLoader cl) {
    // Skips loaders already in the registry and those ClassLoaderMatcher accepts. Only the
    // remaining ones have their origin registered.
    if (!ReloadRegistry.isRegistered(cl) && !ClassLoaderMatcher.matches(cl)) {
      registerOrigin(cl);
    }
  }
}
