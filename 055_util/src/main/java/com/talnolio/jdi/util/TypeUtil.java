package com.talnolio.jdi.util;

/**
 * Class name tests of the JDI wrappers.
 */
public final class TypeUtil {

  private TypeUtil() {
  }

  /**
   * True for the name of an anonymous inner class: digits only after its last '$', e.g. "a.B$1".
   */
  public static boolean isAnnonomousInner(String className) {
    int i = className.lastIndexOf('$');
    if (i < 0 || i == className.length() - 1) {
      return false;
    }
    for (int j = i + 1; j < className.length(); j++) {
      if (!Character.isDigit(className.charAt(j))) {
        return false;
      }
    }
    return true;
  }
}
