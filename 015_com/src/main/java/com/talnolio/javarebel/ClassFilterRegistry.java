/*
 * Holds a global, append-only list of class filters, starting with ProxyClassFilter, and returns
 * the first filter that matches a class, or null. Lookups take a loader and a slash-separated
 * name; the Class variant converts dots to slashes.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ClassFilterRegistry {
  
  /**
   * Copy-on-write, so lookups can iterate while other threads add filters.
   */
  private static final List<ClassFilter3> filters = new CopyOnWriteArrayList<ClassFilter3>();
  
  static {
    // enabled by default
    filters.add(new ProxyClassFilter());
  }
    
  public static ClassFilter3 findFilter(ClassLoader loader, String className) {
    for (ClassFilter3 filter : filters) {
      if (filter.matches2(loader, className))
        return filter;
    }

    return null;
  }

  public static ClassFilter3 findFilterForClass(Class<?> cls) {
    if (cls == null) {
      return null;
    }
    
    return findFilter(cls.getClassLoader(), cls.getName().replace('.', '/'));
  }

  /**
   * @param filter
   *          registers a new filter. It cannot be removed again.
   */
  public static void addFilter(ClassFilter3 filter) {
    filters.add(filter);
  }
}
