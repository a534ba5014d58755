/*
 * At JVM shutdown, records a last "shutdown" entry in StartupTracker and then writes out all
 * collected entries.
 */
package com.talnolio.javarebel;

class ShutdownHookThread extends Thread {
  final ShutdownHookAction owner;

  ShutdownHookThread(ShutdownHookAction owner, String name) {
    super(name);
    this.owner = owner;
  }

  @Override
  public void run() {
    StartupTracker.record("shutdown");
    StartupTracker.flush();
  }
}
