/*
 * Runs a daemon loop that counts the latch down once on start, then calls
 * DebuggerIntegrationFactory.trap every 50 ms until interrupted.
 */
package com.talnolio.javarebel;

import java.util.concurrent.CountDownLatch;

final class TrapThread extends Thread {

  final CountDownLatch latch;

  TrapThread(String threadName, CountDownLatch latch) {
    super(threadName);
    this.latch = latch;
    // Daemon status keeps this endless loop from holding the JVM open.
    this.setDaemon(true);
  }
  
  public void run() {
    latch.countDown();
    try {
      while (true) {
        DebuggerIntegrationFactory.trap();
        Thread.sleep(50);
      }
    } catch (InterruptedException e) {
      // interruption ends the trap loop
    }
  }
}
