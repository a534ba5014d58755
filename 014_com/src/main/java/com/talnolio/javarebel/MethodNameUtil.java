/*
 * String helpers for method names, covering names that carry the synthetic method marker and the
 * constructor name.
 */
package com.talnolio.javarebel;

public abstract class MethodNameUtil {
  /**
   * Removes the generated method name suffix.
   */
  public static String stripMagicSuffix(String name) {
    if (hasMagicSuffix(name)) {
      // Cuts the name at the first occurrence of the marker, so the marker and everything after it
      // are removed.
      return name.substring(0, name.indexOf(SyntheticNames.METHOD_MARKER));
    } else{
      return name;
    }
  }

  public static boolean hasMagicSuffix(String name) {
    return name.lastIndexOf(SyntheticNames.METHOD_MARKER) != -1;
  }

  public static boolean isConstructor(String name) {
    return SyntheticNames.CONSTRUCTOR_NAME.equals(name);
  }
}
