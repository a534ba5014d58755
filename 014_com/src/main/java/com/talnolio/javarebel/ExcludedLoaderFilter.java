/*
 * Keeps a synchronized set of individually excluded class loaders and matches a loader by
 * membership in that set.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class ExcludedLoaderFilter implements ClassLoaderFilter {

  private ExcludedLoaderFilter() {
  }

  private static final Set<ClassLoader> excludedLoaders = Collections.synchronizedSet(WeakUtil.<ClassLoader>createWeakHashSet());

  // register
  static {
    // Runs once, when the class is first initialized (for example by the first exclude call), and
    // puts this filter at the front of the list so it is checked before the others.
    SDKConfigurationImpl.loaderFilters.add(0, new ExcludedLoaderFilter());
  }

  public static boolean exclude(ClassLoader loader) {
    return excludedLoaders.add(loader);
  }

  public boolean matches(ClassLoader loader) {
    return excludedLoaders.contains(loader);
  }
}
