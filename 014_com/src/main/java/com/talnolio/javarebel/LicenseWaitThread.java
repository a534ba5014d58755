/*
 * Polls Messaging.isActive once a second, logging each attempt. It stops when that returns false
 * or after ten polls, which is about ten seconds.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LoggerFactory;

final class LicenseWaitThread extends Thread {
  @Override
  public void run() {
    int i = 0;
    while (Messaging.isActive()) {
      try {
        LoggerFactory.getLogger("Licensing").debug("Waiting for activation... (" + (++i) + ")");
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
      // The counter is incremented before the sleep, so an interrupted sleep still counts toward
      // the limit of ten.
      if (i >= 10) {
        LoggerFactory.getLogger("Licensing").debug("Timeout exceeded");
        break;
      }
    }
  }
}
