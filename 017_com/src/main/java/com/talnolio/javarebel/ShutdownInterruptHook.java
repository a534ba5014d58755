/*
 * Shutdown hook that interrupts the given thread as the JVM exits.
 */
package com.talnolio.javarebel;

final class ShutdownInterruptHook extends Thread {
  
  private final Thread thread;
  
  ShutdownInterruptHook(Thread thread) {
    this.thread = thread;
  }

  public void run() {
    thread.interrupt();
  }
}
