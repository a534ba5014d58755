/*
 * Returns an environment variable, or null when System.getenv throws a plain Error rather than a
 * subclass.
 */
package org.zeroturnaround.javarebel.integration.util;

public class SystemUtil {
  public static String getenv(String string) {
    try {
      return System.getenv(string);
    }
    catch (Error e) {
      // Only an exact Error yields null; subclasses such as OutOfMemoryError are rethrown.
      if (e.getClass().equals(Error.class)) {
        return null;
      }
      else {
        throw e;
      }
    }
  }
}
