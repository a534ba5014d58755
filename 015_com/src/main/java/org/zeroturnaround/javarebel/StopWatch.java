package org.zeroturnaround.javarebel;

/**
 * Measures a piece of work, from its creation (see {@link Logger#createStopWatch(String)}) until {@link #stop()}.
 */
public interface StopWatch {

  /**
   * Stops the watch and records the time it ran.
   */
  void stop();

}
