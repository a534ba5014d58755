/*
 * Marks whole class loaders as unmanaged: matches ignores the class name and checks only the
 * loader's membership. The first register call initializes the class, which adds one matcher to
 * the exclude-managed list of ConfigurationFactory.getInstance().
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Thread safe.
 */
class ManagedExcludedLoaderFilter implements ClassIdentityFilter {
  private final static Set excludedLoaders;

  static {
    // The set is created before the filter is registered, so matches never sees an unset field.
    excludedLoaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

    ConfigurationFactory.getInstance().addExcludeManagedFilter(new ManagedExcludedLoaderFilter());
  }

  private ManagedExcludedLoaderFilter() {
  }

  public static void register(ClassLoader classLoader) {
    excludedLoaders.add(classLoader);
  }

  public boolean matches(ClassLoader loader, String className) {
    return excludedLoaders.contains(loader);
  }
}
