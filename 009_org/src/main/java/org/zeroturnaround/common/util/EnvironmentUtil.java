/*
 * Reads the Java specification version and the OS name and architecture properties once, in the
 * static initializer, and serves them from static getters. Later changes to those system
 * properties are therefore not seen.
 */
package org.zeroturnaround.common.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.Maybe;

public class EnvironmentUtil {
  private static final int java;

  private static final boolean isWindows;

  private static final boolean isMac;

  private static final boolean isLinux;

  private static final boolean isAmd64;

  private static final String OS_ARCH;

  static {
    // Java
    java = evalJavaVersion();
    // OSes
    isWindows = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("NDOWS");
    isMac = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("MAC");
    isLinux = System.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("LINUX");
    // Arch
    isAmd64 = "amd64".equals(System.getProperty("os.arch"));
    OS_ARCH = System.getProperty("os.arch", "");
  }

  public static boolean isWindows() {
    return isWindows;
  }

  public static boolean isLinux() {
    return isLinux;
  }

  public static boolean isMac() {
    return isMac;
  }

  public static boolean is64Bit() {
    return is64Bit(null);
  }

  public static boolean is64Bit(final String osArch) {
    // A blank or null osArch falls back to the os.arch read at load time; any value containing 64,
    // such as amd64 or aarch64, counts as 64-bit.
    return Maybe.nullable(StringUtils.trimToNull(osArch)).getOrElse(OS_ARCH).contains("64");
  }

  private static int evalJavaVersion() {
    // 1.5, 1.6, 1.7, etc, or 9, 10
    String version = System.getProperty("java.specification.version");
    // Old-style 1.8 yields the part after the first dot, 8, while new-style 11 is parsed whole,
    // giving 11.
    if (version.indexOf('.') != -1) {
      String minor = version.split("\\.")[1];
      return Integer.parseInt(minor);
    }
    return Integer.parseInt(version);
  }

  public static boolean hasJava7() {
    return java >= 7;
  }

  public static boolean isAmd64() {
    return isAmd64;
  }
}
