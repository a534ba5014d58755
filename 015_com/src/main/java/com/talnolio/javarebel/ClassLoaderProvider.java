package com.talnolio.javarebel;

/**
 * Supplies the class loader that the implementation wants classes loaded from.
 */
public interface ClassLoaderProvider {
  /**
   * @return ClassLoader from where classes should be loaded
   */
  ClassLoader getClassLoader();
}
