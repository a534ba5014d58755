/*
 * Excludes class loaders by identity, holding them in a static synchronized set built by WeakUtil.
 * Adding a loader through excludeLoader initializes the class, which places its single matcher
 * first in the shared exclusion list.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Thread safe.
 */
class ExcludedLoaderFilter implements ClassLoaderFilter {
  private final static Set excludedLoaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  static {
    // Index 0 makes this identity check run before any other loader filter.
    ConfigurationBase.getClassLoaderFilters().add(0, new ExcludedLoaderFilter());
  }

  private ExcludedLoaderFilter() {
  }

  public static void excludeLoader(ClassLoader classLoader) {
    excludedLoaders.add(classLoader);
  }

  public boolean matches(ClassLoader classLoader) {
    return excludedLoaders.contains(classLoader);
  }
}
