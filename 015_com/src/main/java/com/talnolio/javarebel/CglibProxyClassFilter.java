package com.talnolio.javarebel;

/**
 * <p>
 * Filters out CGLib and Guice generated proxy and fast classes.
 * </p>
 * 
 * 
 */
public class CglibProxyClassFilter extends AbstractClassFilter {

  /**
   * Checks does name look like a proxy class name
   *
   * @param loader
   * @param name
   * @return true if class matches the definition of name being CGLib proxy name
   *          or false if class doesn't look like CGLib proxy
   */
  @Override
  public boolean matches2(ClassLoader loader, String name) {
    // lastIndexOf serves only as a contains test. Any of the three markers anywhere in the name
    // matches.
    return name.lastIndexOf("$EnhancerByCGLIB$") != -1 || name.lastIndexOf("$EnhancerByGuice$") != -1
        || name.lastIndexOf("$FastClassBy") != -1;
  }
}
