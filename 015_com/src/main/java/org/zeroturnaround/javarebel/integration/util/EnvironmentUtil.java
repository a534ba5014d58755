/*
 * Reports the OS, CPU architecture, data model and Java version. These come from system properties
 * that are read once into static fields when the class loads. The OS name is upper-cased with the
 * English locale, so the substring checks below do not depend on the default locale.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Locale;

public class EnvironmentUtil {

  private static final String OS_ARCH = System.getProperty("os.arch", "");
  private static final String OS_NAME = System.getProperty("os.name", "").toUpperCase(Locale.ENGLISH);
  private static final int javaVersion = evalJavaVersion();
  /**
   * Matching "NDOWS" inside the upper-cased name covers names beginning with "Windows".
   */
  private static final boolean isWindows = OS_NAME.indexOf("NDOWS") != -1 || OS_NAME.startsWith("WIN32");
  private static final boolean isWindows9x = OS_NAME.indexOf("NDOWS 9") != -1 || OS_NAME.indexOf("NDOWS ME") != -1;
  private static final boolean isMac = OS_NAME.indexOf("MAC") != -1;
  private static final boolean isLinux = OS_NAME.indexOf("LINUX") != -1;
  /**
   * A missing sun.arch.data.model property counts as 32-bit, so is64bit returns false on JVMs that
   * do not set it.
   */
  private static final boolean is32bit = System.getProperty("sun.arch.data.model") == null || System.getProperty("sun.arch.data.model").equals("32");

  public static boolean isAmd64() {
    return "x86_64".equals(OS_ARCH) || "x86-64".equals(OS_ARCH) || "amd64".equals(OS_ARCH);
  }

  public static boolean isX86() {
    // Matches names such as "x86" or "i386", but not "x86_64", which isAmd64 covers.
    return OS_ARCH.endsWith("86");
  }

  public static boolean isAarch64() {
    return "aarch64".equals(OS_ARCH);
  }

  private static int evalJavaVersion() {
    String specificationVersion = System.getProperty("java.specification.version");
    // Old-style versions such as "1.8" yield their second component, 8. Newer ones such as "17"
    // are parsed whole.
    if (specificationVersion.indexOf('.') != -1) {
      return Integer.parseInt(specificationVersion.split("\\.")[1]);
    }
    else {
      return Integer.parseInt(specificationVersion);
    }
  }

  public static boolean isWindows() {
    return isWindows;
  }

  public static boolean isWindows9x() {
    return isWindows9x;
  }

  public static boolean is32bit() {
    return is32bit;
  }

  public static boolean is64bit() {
    return !is32bit;
  }

  public static boolean isMac() {
    return isMac;
  }

  public static boolean isLinux() {
    return isLinux;
  }

  public static boolean hasJava9() {
    return javaVersion >= 9;
  }

  public static boolean hasJava17() {
    return javaVersion >= 17;
  }

  public static int getJavaVersion() {
    return javaVersion;
  }
}
