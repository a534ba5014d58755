package com.talnolio.javarebel;

class HeartBeatTask implements Runnable {

  /**
   * Increments the heart-beat counter once per heart-beat interval until interrupted.
   */
  public void run() {
    try {
      while (true) {
        Thread.sleep(ForceCheckCounter.HEARTBEAT_INTERVAL_MS);
        ForceCheckCounter.inc();
      }
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag, after which the loop has ended and the thread exits.
      Thread.currentThread().interrupt();
    }
  }  
}
