package com.talnolio.javarebel;

public class ClassVersionCheck {

  /**
  * Check explicitly to specific java version.
  * @param version the class file version
  * @return true if specified version is for java 6 or new, otherwise false
  */
  public static boolean isJava6OrLater(int version) {
    return isAtLeast(Opcodes.V1_6, version);
  }

  /**
  * Check explicitly to specific java version.
  * @param version the class file version
  * @return true if specified version is for java 7 or new, otherwise false
  */
  public static boolean isJava7OrLater(int version) {
    return isAtLeast(Opcodes.V1_7, version);
  }

  /**
  * Check explicitly to specific java version.
  * @param version the class file version
  * @return true if specified version is for java 8 or new, otherwise false
  */
  public static boolean isJava8OrLater(int version) {
    return isAtLeast(Opcodes.V1_8, version);
  }

  /**
  * Check explicitly to specific java version.
  * @param version the class file version
  * @return true if specified version is for java 9 or new, otherwise false
  */
  public static boolean isJava9OrLater(int version) {
    return isAtLeast(Opcodes.V9, version);
  }

  /**
  * Check explicitly to specific java version.
  * @param version the class file version
  * @return true if specified version is for java 14 or new, otherwise false
  */
  public static boolean isJava14OrLater(int version) {
    return isAtLeast(Opcodes.V14, version);
  }

  /**
   * Only the low 16 bits of both values are compared, so anything in the upper half of version is
   * ignored. For example, 0x00030034 masks to 52, so it passes isJava8OrLater but not
   * isJava9OrLater.
   */
  private static boolean isAtLeast(int targetVersion, int version) {
    return (version & 0xFFFF) >= (targetVersion & 0xFFFF);
  }
}
