/*
 * Holds a process-wide flag, volatile so a write by one thread is seen by other threads.
 */
package com.talnolio.jrebelbase;

public class VmBooted {
  public static volatile boolean booted = false;

  protected void finalize() throws Throwable {
  }
}
