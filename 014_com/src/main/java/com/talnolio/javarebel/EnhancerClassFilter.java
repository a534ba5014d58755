/*
 * Matches generated class names that carry one of three enhancer or fast-class markers, all of
 * which contain '$'.
 */
package com.talnolio.javarebel;

public class EnhancerClassFilter extends AbstractClassFilter {

  @Override
  public boolean matches2(ClassLoader loader, String name) {
    // A name without '$' cannot hold any marker, so it is rejected before the substring scans.
    if (name.indexOf('$') == -1)
      return false;
    return name.contains("$EnhancerByCGLIB$")
        || name.contains("$EnhancerByGuice$")
        || name.contains("$FastClassBy");
  }
}
