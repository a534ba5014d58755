package com.talnolio.serversetup.investigator.dsl;

/**
 * Operating system family whose script flavour the setup writes.
 */
public enum OS {
  WINDOWS, LINUX, MAC_OS, OTHER;

  public static OS current() {
    String name = System.getProperty("os.name", "").toLowerCase();
    if (name.startsWith("windows")) {
      return WINDOWS;
    }
    if (name.startsWith("linux")) {
      return LINUX;
    }
    if (name.startsWith("mac")) {
      return MAC_OS;
    }
    return OTHER;
  }
}
