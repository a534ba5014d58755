package com.talnolio.javarebel;

/**
 * Listener called when the profile report is logged.
 */
public interface ProfileReporter {
  /**
   * Runs inside logReport; an exception here skips every listener after this one.
   */
  public void report();
}
