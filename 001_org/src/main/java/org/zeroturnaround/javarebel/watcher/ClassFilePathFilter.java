/*
 * Accepts only paths ending in ".class", so "a/B.class" passes and "a/B.java" does not.
 */
package org.zeroturnaround.javarebel.watcher;

public class ClassFilePathFilter implements PathFilter {

  @Override
  public boolean accept(String path) {
    return path.endsWith(".class");
  }

}
