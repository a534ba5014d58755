/*
 * Declares a configurable transform over byte arrays that reports two flag values and may throw
 * TransformException.
 */
package com.talnolio.javarebel;

public interface BufferTransform {

  public void configure(boolean option, RandomDelegate config);

  public int getFlagsA();

  public int getFlagsB();

  public byte[] transform(byte[] buffer, int flags, int pass) throws TransformException;

}
