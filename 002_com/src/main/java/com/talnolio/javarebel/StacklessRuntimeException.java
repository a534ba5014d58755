package com.talnolio.javarebel;

/**
 * A {@link RuntimeException} that does not record a stack trace.
 */
public class StacklessRuntimeException extends RuntimeException {

  public StacklessRuntimeException(String message) {
    super(message);
  }
  
  private static final long serialVersionUID = 1L;

  /**
   * Skips filling in the stack trace.
   */
  public Throwable fillInStackTrace() {
    // Not calling super leaves the stack trace empty, which keeps construction cheap when the
    // exception is thrown often.
    return this;
  }
}
