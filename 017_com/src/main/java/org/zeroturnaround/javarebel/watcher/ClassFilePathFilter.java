/*
 * Accepts only paths ending in .class; the shared instance holds no state.
 */
package org.zeroturnaround.javarebel.watcher;

/**
 * Filters *.class files.
 */
public class ClassFilePathFilter implements PathFilter {

  public static final ClassFilePathFilter INSTANCE = new ClassFilePathFilter();

  public boolean accept(String path) {
    // Matching is case-sensitive, so "A.CLASS" is rejected.
    return path.endsWith(".class");
  }
}
