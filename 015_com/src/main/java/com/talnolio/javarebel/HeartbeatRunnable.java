/*
 * Sleeps for the heartbeat interval and bumps the counter, forever. An interrupt ends the loop and
 * sets the interrupt flag again.
 */
package com.talnolio.javarebel;

final class HeartbeatRunnable implements Runnable {
  @Override
  public void run() {
    try {
      while (true) {
        Thread.sleep(Heartbeat.HEARTBEAT_INTERVAL_MS);
        Heartbeat.inc();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
