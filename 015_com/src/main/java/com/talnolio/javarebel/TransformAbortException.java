/*
 * Unchecked signal that ends a transformation; doTransform then returns its input bytes.
 */
package com.talnolio.javarebel;

public class TransformAbortException extends RuntimeException {
  private static final long serialVersionUID = 1L;
}
