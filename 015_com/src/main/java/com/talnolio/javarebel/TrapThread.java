package com.talnolio.javarebel;

import java.util.concurrent.CountDownLatch;

/**
 * Daemon thread that keeps calling the debugger trap until it is interrupted.
 */
final class TrapThread extends Thread {

  final CountDownLatch latch;

  TrapThread(String name, CountDownLatch latch) {
    super(name);
    this.latch = latch;
    // A daemon thread, so the looping trap never keeps the JVM alive.
    setDaemon(true);
  }

  @Override
  public void run() {
    // Counted down before the loop, so a waiter knows the thread is running.
    this.latch.countDown();

    try {
      for (;;) {
        DebuggerIntegrationFactory.trap();

        // pause between traps unless a reattach is pending
        if (!DebuggerIntegrationFactory.tryReattach) {
          Thread.sleep(50);
        }
      }
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag after the loop ends. The thread then exits.
      Thread.currentThread().interrupt();
    }
  }
}
