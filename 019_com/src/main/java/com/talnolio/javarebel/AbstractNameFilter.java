package com.talnolio.javarebel;

/**
 * Subclasses need to override only {@link #isExcludedName(String)}
 * method.
 */
public abstract class AbstractNameFilter implements NameFilter {

  @Override
  public boolean isExcludedClass(Class<?> clazz) {
    // Gives the slash form, e.g. "java.util.Map$Entry" becomes "java/util/Map$Entry".
    return isExcludedName(clazz.getName().replace('.', '/'));
  }

  @Override
  public boolean isExcludedPackage(String pakkage) {
    // No package is ever excluded here.
    return false;
  }

}
