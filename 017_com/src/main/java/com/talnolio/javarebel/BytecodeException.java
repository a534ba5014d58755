package com.talnolio.javarebel;

/**
 * Class bytes that cannot be processed; ClassCatalog skips instrumenting such a class.
 */
public class BytecodeException extends RuntimeException {

  public BytecodeException(String message, Throwable cause) {
    super(message, cause);
  }
}
