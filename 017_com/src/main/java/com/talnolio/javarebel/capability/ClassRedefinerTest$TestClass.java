package com.talnolio.javarebel.capability;

/**
 * The class that ClassRedefinerTest redefines.
 */
public class ClassRedefinerTest$TestClass {
  static int getValue() {
    return 1;
  }
}
