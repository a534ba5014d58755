/*
 * Counts calls to a package-private method so access can be detected.
 */
package com.talnolio.javarebel.capability;

public class MagicAccessorTest$TestClass {
  private static int count = 0;

  static void privateMethod() {
    ++count;
  }

  static int getCount() {
    return count;
  }
}
