/*
 * Excludes class loaders by the name of their class, held in a synchronized set of strings.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class ExcludedLoaderNameFilter implements ClassLoaderFilter {

  private ExcludedLoaderNameFilter() {
  }

  private static final Set<String> excludedNames = Collections.synchronizedSet(new HashSet<String>());

  // register
  static {
    // Appended at the end of the list when the class is first initialized, so filters already in
    // the list are consulted first.
    SDKConfigurationImpl.loaderFilters.add(new ExcludedLoaderNameFilter());
  }

  public static void exclude(String name) {
    excludedNames.add(name);
  }

  public boolean matches(ClassLoader loader) {
    // Uses the exact runtime class name, so a registered name does not match loaders of a
    // subclass; each match is logged at info level.
    boolean match = excludedNames.contains(loader.getClass().getName());
    if (match && SDKConfigurationImpl.log.isInfoEnabled()) {
      SDKConfigurationImpl.log.info("Class loader '" + MiscUtil.identityToString(loader) + "' rejected by " + ExcludedLoaderNameFilter.class.getName());
    }
    return match;
  }
}
