/*
 * Checked exception that also keeps its cause in its own field, which getWrappedCause returns;
 * that field is null for the no-argument and message-only constructors.
 */
package com.talnolio.javarebel;

public class RebelException extends Exception {
  private Throwable cause;

  public RebelException() {
    super();
  }

  public RebelException(String msg) {
    super(msg);
  }

  public RebelException(String msg, Throwable cause) {
    super(msg, cause);
    this.cause = cause;
  }

  public RebelException(Throwable cause) {
    super(cause);
    this.cause = cause;
  }

  public Throwable getWrappedCause() {
    return cause;
  }
}
