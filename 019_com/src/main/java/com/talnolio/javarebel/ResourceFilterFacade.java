/*
 * Forwards path checks and mapping to the static delegate; while it is null the three checks
 * return false and mapPath returns the path unchanged.
 */
package com.talnolio.javarebel;

public class ResourceFilterFacade {

  public static ResourceFilterHooks delegate = null;

  public static boolean isTracked(String path) {
    return delegate == null ? false : delegate.isTracked(path);
  }

  public static boolean isInternal(String path) {
    return delegate == null ? false : delegate.isInternal(path);
  }

  public static boolean isLibrary(String path) {
    return delegate == null ? false : delegate.isLibrary(path);
  }

  public static String mapPath(String path) {
    return delegate == null ? path : delegate.mapPath(path);
  }

  
}
