/*
 * Contract for a component that is configured with a debug flag and a Marker, reports a version
 * and flags, and turns a slice of an input byte array into new bytes, possibly failing with
 * CipherException.
 */
package com.talnolio.javarebel;

public interface ByteCodeProcessor {
  void configure(boolean isDebug, Marker marker);
  int getVersion();
  int getFlags();
  byte[] transformBytes(byte[] input, int off, int len) throws CipherException;
}
