/*
 * Shared constants: four reserved int values, a method name suffix, the JVM constructor name and a
 * class initializer method name.
 */
package com.talnolio.javarebel;

public interface RebelConstants {

  static final int RESERVED_A = 0xFFFB;
  static final int RESERVED_B = 0xFFFC;
  static final int RESERVED_C = 0xFFFD;
  static final int RESERVED_D = 0xFFFE;

  public static final String MAGIC_SUFFIX = "$$M$";

  static final String CONSTRUCTOR_NAME = "<init>";

  static final String CLINIT_NAME = "_jr$$rebel_clinit";

}
