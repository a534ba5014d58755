package com.talnolio.javarebel;

/**
 * Gives access to a class loader through a single-method interface.
 */
public interface ClassLoaderProvider {

  /**
   * @return the class loader.
   */
  ClassLoader getClassLoader();

}
