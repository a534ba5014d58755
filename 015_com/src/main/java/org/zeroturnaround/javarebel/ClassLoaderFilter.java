package org.zeroturnaround.javarebel;

/**
 * Selects class loaders.
 *
 * @see Configuration#addExcludeFilter(ClassLoaderFilter)
 */
public interface ClassLoaderFilter {

  boolean matches(ClassLoader classLoader);
}
