package com.talnolio.javarebel;

/**
 * Accepts {@link Runnable} tasks.
 */
public interface TaskRunner {

  /**
   * Only a Runnable is accepted; no result or exception is returned to the caller.
   */
  void execute(Runnable r);
  
}
