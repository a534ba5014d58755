package com.talnolio.javarebel.internalsdk;

/**
 * Interface for all JRebel functionality needed by the class file bytecode processor.
 */
public interface ClassBytecodeProcessorIntegration {

  /**
   * The shown implementation verifies only when class verification is enabled.
   */
  void verifyClassBytes(byte[] bytes);

  boolean isIgnoredException(Throwable t);
}
