/*
 * Consumer for DebuggerEventQueue that blocks in take() and reports each event it receives until
 * interrupted.
 */
package com.talnolio.javarebel;

class DebuggerNotifyThread extends Thread {

  DebuggerNotifyThread(String name) {
    super(name);
    setContextClassLoader(null);
    setDaemon(true);
  }

  @Override
  public void run() {
    try {
      while (true) {
        DebuggerAttachEvent e = DebuggerEventQueue.pendingEvents.take();
        e.report();
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag; leaving the loop ends the thread.
      Thread.currentThread().interrupt();
    }
  }

}
