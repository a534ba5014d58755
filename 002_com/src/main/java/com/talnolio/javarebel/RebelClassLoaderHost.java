package com.talnolio.javarebel;

import java.net.URL;
import java.util.Enumeration;

/**
 * Interface which <code>ClassLoaderRebelSource</code> should use to get
 * information it cannot gather on its own.
 */
public interface RebelClassLoaderHost {
  /**
   * Returns the class loader this host delegates to.
   */
  ClassLoader getClassLoader();

  /**
   * Returns unique name of this loader.
   */
  String getName();

  /**
   * Returns URL to the resource with the specified name or null
   * if the resource was not found.
   */
  URL findResource(String name);

  /**
   * Returns list of all URL-s to the resources by the specified name.
   */
  Enumeration<URL> findResources(String name);

  /**
   * Check class loader host for reloadable remapping for the requested class
   * name.
   */
  String mapClassName(String name);

  /**
   * Called at the end of the rebel source initialization.
   */
  void initialize();
}
