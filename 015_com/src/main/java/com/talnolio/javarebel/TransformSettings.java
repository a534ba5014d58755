package com.talnolio.javarebel;

/**
 * Settings read by the transform strategies.
 */
final class TransformSettings {
  /** Largest code length of one method that the class file format allows. */
  private static final int MAX_METHOD_CODE_LENGTH = 65535;

  private TransformSettings() {
  }

  /** Code length limit that the bridge step keeps methods under. */
  static int getBridgeConfig() {
    return MAX_METHOD_CODE_LENGTH;
  }
}
