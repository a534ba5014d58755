package com.talnolio.javarebel;

/**
 * <p>
 *  Filters out generated proxy classes by Javassist.
 * </p>
 * 
 *
 */
public class JavassistProxyClassFilter extends AbstractClassFilter {

  /**
   * Checks is class name javassist-like class name
   *
   * @param loader
   * @param name
   * @return true if the name contains the Javassist proxy marker
   *          or false otherwise
   */
  @Override
  public boolean matches2(ClassLoader loader, String name) {
    // A contains test: the marker may appear anywhere in the name, not only as a suffix.
    return name.lastIndexOf("_$$_javassist") != -1;
  }
}
