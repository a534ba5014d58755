/*
 * Path filter that admits only paths ending in ".class", with case-sensitive matching.
 */
package org.zeroturnaround.javarebel.watcher;

public class ClassFilePathFilter implements PathFilter
{
  public boolean accept(String filePath) {
    return filePath.endsWith(".class");
  }
}
