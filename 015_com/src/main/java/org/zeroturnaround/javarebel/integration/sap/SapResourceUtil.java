/*
 * Tests whether a resource or class name falls under one of four fixed package prefixes; a null
 * name returns false.
 */
package org.zeroturnaround.javarebel.integration.sap;

public class SapResourceUtil {

  public static boolean isRebelResource(String resourceName) {
    if (resourceName == null)
      return false;

    // Replacing dots with slashes lets a dotted class name and a slash-separated resource path
    // match the same prefixes.
    String className = resourceName.replace('.', '/');
    return className.startsWith("com/talnolio/javarebel/") || className.startsWith("org/zeroturnaround/javarebel/")
        || className.startsWith("com/talnolio/jrebel/") || className.startsWith("org/zeroturnaround/jrebel/");
  }
  
}
