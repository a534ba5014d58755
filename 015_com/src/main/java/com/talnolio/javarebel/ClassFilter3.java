package com.talnolio.javarebel;

/**
 * A generic interface for filtering out certain kinds of classes.
 */
public interface ClassFilter3 {
  
  /**
   * Checks whether the given class matches this filter.
   * 
   * @param loader
   *          the {@link java.lang.ClassLoader} of the class.
   * @param className
   *          the name of the class, using slashes instead of dots.
   * @return if the class matches this filter.
   */
  boolean matches2(ClassLoader loader, String className);

  /**
   * A name-only check without a loader. AbstractClassFilter returns false for it by default.
   */
  boolean matchesName(String className);
  
}
