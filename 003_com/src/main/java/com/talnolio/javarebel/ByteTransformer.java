/*
 * Declares a byte-array transform plus a way to read resulting bytes.
 */
package com.talnolio.javarebel;

public interface ByteTransformer {
  public byte[] transform(byte[] original) throws RebelException4;
  
  public byte[] toBytes();
}
