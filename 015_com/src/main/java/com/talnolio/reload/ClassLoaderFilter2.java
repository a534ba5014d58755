/*
 * Tells whether a class loader's exact runtime class name is one of two excluded names; the null
 * loader is never excluded.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.OrderedSet;
import com.talnolio.javarebel.ResourceClassLoader;

import java.util.Set;

public class ClassLoaderFilter2 {

  private static final Set<String> excludedLoaderNames = new OrderedSet<String>();

  static {
    excludedLoaderNames.add(
      "sun.reflect.DelegatingClassLoader"
    );
    excludedLoaderNames.add(
        ResourceClassLoader.class.getName()
    );
  }

  public static boolean isExcluded(ClassLoader loader) {
    if (loader == null) return false;
    return excludedLoaderNames.contains(loader.getClass().getName());
  }
}
