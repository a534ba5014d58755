/*
 * Marks whole class loaders as excluded from class management: matches ignores the class name and
 * reports true for any loader in its synchronized set.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class ManagedExcludedLoaderFilter implements ClassIdentityFilter {

  private ManagedExcludedLoaderFilter() {
  }

  private static final Set<ClassLoader> excludedLoaders = Collections.synchronizedSet(WeakUtil.<ClassLoader>createWeakHashSet());

  // register
  static {
    // Registers through ConfigurationFactory only once, when the class is first initialized, such
    // as by the first exclude call.
    ConfigurationFactory.getInstance().addExcludeManagedFilter(new ManagedExcludedLoaderFilter());
  }

  public static void exclude(ClassLoader loader) {
    excludedLoaders.add(loader);
  }

  public boolean matches(ClassLoader loader, String classname) {
    return excludedLoaders.contains(loader);
  }
}
