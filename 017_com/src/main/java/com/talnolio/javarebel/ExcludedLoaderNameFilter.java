/*
 * Excludes class loaders whose runtime class name exactly equals a registered name; subclasses and
 * differently named loaders pass. The first addExcludedName call initializes the class, which
 * appends its single matcher to the end of the shared exclusion list.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassLoaderFilter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Thread safe.
 */
class ExcludedLoaderNameFilter implements ClassLoaderFilter {
  private final static Set excludedNames = Collections.synchronizedSet(new HashSet());

  static Class cachedClass;

  static {
    ConfigurationBase.getClassLoaderFilters().add(new ExcludedLoaderNameFilter());
    // NOTE: memory is not cleaned
  }

  private ExcludedLoaderNameFilter() {
  }

  public static void addExcludedName(String className) {
    excludedNames.add(className);
  }

  public boolean matches(ClassLoader loader) {
    final boolean result = excludedNames.contains(loader.getClass().getName());
    if (result && ConfigurationBase.getLog().isInfoEnabled()) {
      // The class object is resolved lazily as the component type of an empty array of this type,
      // which is this class, and then reused for later log lines.
      final Class clazz = cachedClass != null ? cachedClass
            : (cachedClass = (new ExcludedLoaderNameFilter[0]).getClass().getComponentType());
      ConfigurationBase.getLog().info("Class loader '" + MiscUtil.identityToString(loader) +
              "' rejected by " + clazz.getName());
    }
    // A rejection is logged only when info logging is on, but the result is returned either way.
    return result;
  }
}
