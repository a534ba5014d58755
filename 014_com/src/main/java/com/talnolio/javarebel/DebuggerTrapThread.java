/*
 * Daemon thread that counts the latch down once it starts, then calls
 * DebuggerIntegrationFactory.trap() every 50 ms until an interrupt ends it quietly.
 */
package com.talnolio.javarebel;

import java.util.concurrent.CountDownLatch;

final class DebuggerTrapThread extends Thread {

  final CountDownLatch latch;

  DebuggerTrapThread(String name, CountDownLatch latch) {
    super(name);
    this.latch = latch;

    setDaemon(true);
  }

  @Override
  public void run() {
    latch.countDown();

    try {
      while (true) {
        DebuggerIntegrationFactory.trap();
        Thread.sleep(50);
      }
    } catch (InterruptedException x) {
      // Ignore
    }
  }
}
