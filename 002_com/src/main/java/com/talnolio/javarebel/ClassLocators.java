/*
 * Picks the first locator that matches a class name. Before a reload only a registry resource is
 * tried; otherwise the enhanced, marked and registry locators, then the versioned-name
 * replacement, are tried. In both cases the fallback lookup comes last, and null means nothing
 * matched.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;

public class ClassLocators {
  static final Logger2 LOG = Logger2.getLogger("Core");

  public static ClassLocator resolve(ClassLoaderRegistration reg, String className) {
    if (ReloadState.beforeReload()) {
      ResourceClassLocator loc = ResourceClassLocator.locate(reg, className);
      if (loc != null) {
        return loc;
      }
    } else {
      ClassLocator loc = resolveLegacy(reg, className);
      if (loc != null) {
        return loc;
      }

      AnonymousClassLocator anonymous = AnonymousClassLocator.locateAnonymous(reg, className);
      if (anonymous != null) {
        return anonymous;
      }
    }

    FallbackClassLocator fallback = FallbackClassLocator.locate(reg, className);
    if (fallback != null) {
      return fallback;
    }

    return null;
  }

  /**
   * Enhanced is tried before marked, so a name holding both markers reaches the marked check only
   * when the enhanced locate returns null.
   */
  static ClassLocator resolveLegacy(ClassLoaderRegistration reg, String className) {
    EnhancedClassLocator enh = EnhancedClassLocator.locate(reg, className);
    if (enh != null) {
      return enh;
    }

    MarkedClassLocator mark = MarkedClassLocator.locate(reg, className);
    if (mark != null) {
      return mark;
    }

    ResourceClassLocator res = ResourceClassLocator.locate(reg, className);
    if (res != null) {
      return res;
    }

    return null;
  }

}
