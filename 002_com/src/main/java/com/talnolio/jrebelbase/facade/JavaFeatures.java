package com.talnolio.jrebelbase.facade;


import com.talnolio.javarebel.EnvironmentCheck;

/**
 * Holds whether the JVM is an IBM or OpenJ9 JVM, computed once.
 */
class JavaFeatures {
  private JavaFeatures() {
  }

  /**
   * Read once at class initialization, because the JVM kind cannot change while running.
   */
  static final boolean ENABLED = EnvironmentCheck.isIbmOrOpenJ9();
}
