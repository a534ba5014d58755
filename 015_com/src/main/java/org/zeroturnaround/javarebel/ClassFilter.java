package org.zeroturnaround.javarebel;

/**
 * Selects classes by class loader, name and class file resource.
 *
 * @see Configuration#addIncludeManagedFilter(ClassFilter)
 */
public interface ClassFilter {

  boolean matches(ClassLoader classLoader, String className, Resource resource);
}
