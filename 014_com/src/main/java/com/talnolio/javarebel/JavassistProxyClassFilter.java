package com.talnolio.javarebel;

/**
 * ClassFilter for Javassist generated proxy classes
 */
public class JavassistProxyClassFilter extends AbstractClassFilter {

  @Override
  public boolean matchesName(String name) {
    // A null name never matches and never throws.
    return (name != null) ? name.contains("_$$_javassist") : false;
  }
}
