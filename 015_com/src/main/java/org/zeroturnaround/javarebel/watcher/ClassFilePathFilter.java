/*
 * Accepts only paths ending in ".class" (case-sensitive); INSTANCE is one shared stateless filter.
 */
package org.zeroturnaround.javarebel.watcher;

public final class ClassFilePathFilter implements PathFilter {
  public final static ClassFilePathFilter INSTANCE = new ClassFilePathFilter();

  @Override
  public boolean accept(String path) {
    return path.endsWith(".class");
  }
}
