package org.zeroturnaround.javarebel;

/**
 * Selects classes by class loader and name alone.
 *
 * @see Configuration#addIncludeManagedFilter(ClassIdentityFilter)
 */
public interface ClassIdentityFilter {

  boolean matches(ClassLoader classLoader, String className);
}
