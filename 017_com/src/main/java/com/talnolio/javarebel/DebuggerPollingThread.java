/*
 * Runs as a daemon thread that counts down its latch once started, then polls the debugger
 * integration every 50 ms until it is interrupted.
 */
package com.talnolio.javarebel;

final class DebuggerPollingThread extends Thread {

  final CountLatch owner;
  
  DebuggerPollingThread(String name, CountLatch owner) {
    super(name);
    this.owner = owner;
    setDaemon(true);
  }
  
  public void run() {
    owner.countDown();
    try {
      while (true) {
        DebuggerIntegrationFactory.doPollWithChecks();
        sleep(50);
      }
    } catch (InterruptedException e) {
      return;
    }
  }
}
