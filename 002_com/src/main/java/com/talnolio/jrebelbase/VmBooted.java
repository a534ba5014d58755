package com.talnolio.jrebelbase;

public class VmBooted {
  /**
   * Volatile so a flag set by one thread is seen by others without locking.
   */
  public static volatile boolean booted = false;
  public static volatile boolean shutdownInProgress = false;
  /**
   * Set once the agent has started (ClassLoaderInitializer); class loaders are registered only then.
   */
  public static volatile boolean ready = false;
  @Override
  protected void finalize() throws Throwable {
  }
  @Override
  protected Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
