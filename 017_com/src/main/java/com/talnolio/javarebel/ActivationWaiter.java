/*
 * Runs at shutdown and delays exit while an activation pass is under way, polling the shared flag
 * once a second and giving up after ten polls, about ten seconds.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.RebelMessaging.isActivating;

import org.zeroturnaround.javarebel.LoggerFactory;

final class ActivationWaiter extends Thread {
  @Override
  public void run() {
    int r = 0;
    while (isActivating()) {
      try {
        LoggerFactory.getLogger("Licensing").debug("Waiting for activation... (" + (++r) + ")");
        Thread.sleep(1 * 1000); // 1 sec
      } catch (InterruptedException e) {
        // ignore
      }
      if (r >= 10) {
        LoggerFactory.getLogger("Licensing").debug("Timeout exceeded");
        break;
      }
    }
  }
}
