/*
 * Marks whole class loaders as managed: matches ignores the class name and checks only the
 * loader's membership. The first register call initializes the class, which adds one matcher to
 * the include-managed list of ConfigurationFactory.getInstance().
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
class ManagedIncludedLoaderFilter implements ClassIdentityFilter {
  private final static Set includedLoaders;

  static {
    // The set is created before the filter is registered, so matches never sees an unset field.
    includedLoaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

    ConfigurationFactory.getInstance().addIncludeManagedFilter(new ManagedIncludedLoaderFilter());
  }

  private ManagedIncludedLoaderFilter() {
  }

  public static void register(ClassLoader classLoader) {
    includedLoaders.add(classLoader);
  }

  public boolean matches(ClassLoader loader, String className) {
    return includedLoaders.contains(loader);
  }
}
