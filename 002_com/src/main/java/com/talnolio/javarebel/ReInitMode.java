package com.talnolio.javarebel;

/**
 * How a reloaded class treats its static initializer: CHECK re-runs only the field initializers
 * that changed, ALWAYS re-runs the whole static initializer (enums, classes holding switch maps,
 * classes left out of versioning).
 */
public enum ReInitMode {
  CHECK,
  ALWAYS;

  /**
   * True for a class named in the force-clinit setting (comma-separated dotted class names; an
   * entry ending in '*' names every class whose name starts with the part before it).
   */
  public static boolean shouldForceClinit(String className) {
    String setting = RebelFlags.getForceClinit();
    if (setting == null || setting.isEmpty()) {
      return false;
    }
    for (String entry : setting.split(",")) {
      entry = entry.trim();
      if (entry.isEmpty()) {
        continue;
      }
      if (entry.endsWith("*") ? className.startsWith(entry.substring(0, entry.length() - 1)) : className.equals(entry)) {
        return true;
      }
    }
    return false;
  }
}
