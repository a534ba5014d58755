/*
 * Looks up an environment variable; a plain java.lang.Error yields null, while any Error subclass
 * is rethrown.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

class SystemUtil {
  
  public static String getenv(String name) {
    try {
      return System.getenv(name);
    } catch (Error e) {
      if (e.getClass().equals(Error.class)) {
        return null;
      } else {
        throw e;
      }
    }
  }
}
