/*
 * Holds incoming requests on the instance monitor until unblock is called, and then lets them run.
 * The block flag starts true and only ever goes false, so every later request passes straight
 * through. rawRequest returns false, so each released request continues normally.
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

class BlockingRequestListener implements RequestListener {

  private volatile boolean block = true;

  public boolean rawRequest(Object request, Object response, Object chain) {
    String thread = Thread.currentThread().getName();
    if (block) {
      RequestBlockingUtil.log.log("Blocking request in thread [" + thread + "]...");
      synchronized (this) {
        try {
          // The loop rechecks the flag after spurious wakeups. An interrupt ends the wait early,
          // restores the interrupt flag and lets the request continue.
          while (block) {
            wait();
          }
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      RequestBlockingUtil.log.log("Resumed request in thread [" + thread + "].");
    }
    return false;
  }

  public void beforeRequest() {
  }

  public void requestFinally() {
  }

  public int priority() {
    return 0;
  }

  public void unblock() {
    if (block) {
      synchronized (this) {
        block = false;
        notifyAll();
      }
    }
  }
}
