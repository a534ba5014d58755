/*
 * Base filter in which a Class is matched by its internal name, and nothing is excluded by
 * default.
 */
package com.talnolio.javarebel;

public abstract class AbstractClassFilter implements ClassFilter2 {

  @Override
  public boolean matchesClass(Class<?> clazz) {
    // Dots become slashes, e.g. java.util.Map$Entry is checked as java/util/Map$Entry, so
    // subclasses only need to handle the slash form.
    return matchesName(clazz.getName().replace('.', '/'));
  }

  @Override
  public boolean isExcluded(String classname) {
    return false;
  }
}
