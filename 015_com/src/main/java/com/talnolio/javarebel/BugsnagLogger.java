/*
 * Prints lines tagged "Bugsnag": debug and info go to standard output, while warnings and errors
 * go to standard error.
 */
package com.talnolio.javarebel;

public class BugsnagLogger {
  protected static final String tag = "Bugsnag";

  public void debug(String message) {
    System.out.println(String.format("[%s] DEBUG: %s", tag, message));
  }

  public void info(String message) {
    System.out.println(String.format("[%s] INFO: %s", tag, message));
  }

  public void warning(String message) {
    System.err.println(String.format("[%s] WARNING: %s", tag, message));
  }

  /**
   * Prints the message as a warning and then the stack trace; the throwable must not be null.
   */
  public void error(String message, Throwable throwable) {
    warning(message);
    throwable.printStackTrace(System.err);
  }

  public void logError(Throwable throwable) {
    error("error in bugsnag", throwable);
  }
}
