package com.talnolio.javarebel;

/**
 * A Runnable which is allowed to throw an exception
 */
public interface ThrowingTask {
  /**
   * Code to be run.
   */
  void run() throws Exception;
}
