package com.talnolio.javarebel;

/**
 * Error that wraps an exception that caused class definition load failure.
 */
public class ClassLoadFailureError extends NoClassDefFoundError {
  private static final long serialVersionUID = 1L;

  /**
   * Constructs a <code>ClassLoadFailureError</code> with the specified
   * detail message and optional exception that was raised while loading
   * the class.
   *
   * @param s the detail message, may be null
   * @param cause the exception that was raised while loading the class
   */
  public ClassLoadFailureError(String s, Throwable cause) {
    super(s);
    // NoClassDefFoundError has no constructor that takes a cause, so the cause is attached with
    // initCause after super(s).
    initCause(cause);
  }

}
