/*
 * Excludes every class of a registered loader from management. The first use of the class, such as
 * addLoader, runs the static block, which adds one instance to the configuration's exclude-managed
 * filters. Loaders are held weakly, and matches ignores the class name.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class ManagedExclusionFilter implements ClassIdentityFilter {

  private ManagedExclusionFilter() {}

  private static final Set loaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  static {
    ConfigurationFactory.getInstance().addExcludeManagedFilter(new ManagedExclusionFilter());
  }

  public static void addLoader(ClassLoader loader) {
    loaders.add(loader);
  }

  public boolean matches(ClassLoader loader, String className) {
    return loaders.contains(loader);
  }
}
