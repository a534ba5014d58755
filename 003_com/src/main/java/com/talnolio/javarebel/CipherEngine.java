/*
 * Declares a cipher engine: init picks encryption or decryption, processBytes transforms input
 * into an output buffer, reset clears it.
 */
package com.talnolio.javarebel;

public interface CipherEngine {
  void init(boolean forEncryption, RandomDelegate initialData) throws IllegalArgumentException;

  int getOutputSize();

  int processBytes(byte[] in, int inOff, byte[] out, int outOff) throws RebelException3, IllegalStateException;

  void reset();
}
