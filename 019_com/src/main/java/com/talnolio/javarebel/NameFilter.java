package com.talnolio.javarebel;

/**
 * Name-based class exclusions.
 *
 * @see ProxyClassFilter
 * @see AbstractNameFilter
 */
public interface NameFilter {

  /**
   * Returns true if the class with the given name is excluded.
   * @param bytecodeName descriptor name of class, for example "org/example/Bar"
   */
  boolean isExcludedName(String bytecodeName);

  /**
   * Returns true if the given class is excluded.
   */
  boolean isExcludedClass(Class<?> clazz);

  /**
   * Returns true if the given package is excluded.
   */
  boolean isExcludedPackage(String pakkage);
}
