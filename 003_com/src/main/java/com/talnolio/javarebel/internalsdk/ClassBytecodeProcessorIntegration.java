/*
 * Declares hooks to verify raw class bytes, report a check, and filter exceptions.
 */
package com.talnolio.javarebel.internalsdk;

public interface ClassBytecodeProcessorIntegration {
  public void verifyClassBytes(byte[] originalRawBytes);

  public boolean checkClassBytes();

  public boolean isIgnoredException(Throwable throwable);
}
