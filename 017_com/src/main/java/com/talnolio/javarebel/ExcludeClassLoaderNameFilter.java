/*
 * Class loader filter that matches a loader whose runtime class name was passed to exclude. The
 * first call to exclude initializes the class, and its static block then registers one instance
 * with the SDK configuration. The name set is synchronized, so names can be added from any thread
 * while matches runs.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class ExcludeClassLoaderNameFilter implements ClassLoaderFilter {

  private ExcludeClassLoaderNameFilter() {
  }

  private static final Set excludedNames = Collections
      .synchronizedSet(new HashSet());

  static {
    SDKConfigurationImpl._access$000().add(new ExcludeClassLoaderNameFilter());
  }

  public static void exclude(String cl) {
    excludedNames.add(cl);
  }

  public boolean matches(ClassLoader loader) {
    // Compares the loader's own fully qualified class name exactly, so a subclass of an excluded
    // loader class is not matched.
    boolean val = excludedNames.contains(loader.getClass().getName());
    if (val && RebelLogger.isEnabled()) {
      RebelLogger.log("Class loader '" + MiscUtil.identityToString(loader)
          + "' rejected by "
          + (SDKConfigurationImpl.class$com$zeroturnaround$javarebel$SDKConfigurationImpl$ExcludeClassLoaderNameFilter == null
              ? (SDKConfigurationImpl.class$com$zeroturnaround$javarebel$SDKConfigurationImpl$ExcludeClassLoaderNameFilter = SDKConfigurationImpl.class$("com.talnolio.javarebel.ExcludeClassLoaderNameFilter"))
              : SDKConfigurationImpl.class$com$zeroturnaround$javarebel$SDKConfigurationImpl$ExcludeClassLoaderNameFilter).getName());
    }
    return val;
  }

}
