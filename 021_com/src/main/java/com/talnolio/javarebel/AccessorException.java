package com.talnolio.javarebel;

/**
 * Thrown by a generated accessor when the method it stands for is not there
 * (RebelRuntime.NO_SUCH_METHOD); the caller then falls back to the super implementation.
 */
public class AccessorException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
