/*
 * Marks registered class loaders, held weakly. The static block inserts one instance at the head
 * of the list returned by SDKConfigurationImpl._access$000(), so it is checked before the filters
 * already in that list.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class RebelClassLoaderFilter implements ClassLoaderFilter {

  private RebelClassLoaderFilter() {}

  private static final Set loaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  static {
    SDKConfigurationImpl._access$000()
        .add(0, new RebelClassLoaderFilter());
  }

  public static void addLoader(ClassLoader loader) {
    loaders.add(loader);
  }

  public boolean matches(ClassLoader loader) {
    return loaders.contains(loader);
  }
}
