/*
 * Reads the implementation version from this class's package manifest; returns null when the
 * package or its version is unavailable.
 */
package com.talnolio.jrebel.bundled.org.slf4j.helpers;

public class Slf4jEnvUtil {

  public static String slf4jVersion() {
    Package pkg = Slf4jEnvUtil.class.getPackage();
    if (pkg == null) {
      return null;
    } else {
      return pkg.getImplementationVersion();
    }
  }

}
