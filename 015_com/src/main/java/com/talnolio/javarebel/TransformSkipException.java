/*
 * Unchecked signal to skip transforming; doTransform then returns its input bytes.
 */
package com.talnolio.javarebel;

public class TransformSkipException extends RuntimeException {
  private static final long serialVersionUID = 1L;
}
