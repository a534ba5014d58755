package com.talnolio.javarebel;

/**
 * Thrown by {@link ThreadUtils#runWithTimeout} when the thread has not terminated within the
 * given time.
 */
public class ThreadTimeoutException extends Exception {

  public ThreadTimeoutException() {
    super();
  }
}
