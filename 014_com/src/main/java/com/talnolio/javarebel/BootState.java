package com.talnolio.javarebel;

/**
 * The injected defineClass code reads booted, which stays false until installPreferencesProcessors
 * sets it.
 */
public class BootState {
  /**
   * Is set to `true` if JRebel has been started.
   */
  public static volatile boolean booted = false;

  @Override
  protected void finalize() throws Throwable { }
}
