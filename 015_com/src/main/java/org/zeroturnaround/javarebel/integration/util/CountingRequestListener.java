/*
 * Counts the requests that are between beforeRequest and requestFinally, and lets a caller wait,
 * with a timeout, until that number reaches zero. Every counter change and read uses the instance
 * monitor. requestFinally wakes all waiters whenever the count returns to zero.
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.RequestListener;

class CountingRequestListener implements RequestListener {

  private volatile int counter;

  public boolean rawRequest(Object request, Object response, Object chain) {
    return false;
  }

  public synchronized void beforeRequest() {
    counter++;
  }

  public synchronized void requestFinally() {
    counter--;
    if (counter == 0) {
      notifyAll();
    }
  }

  public int priority() {
    return 0;
  }

  public synchronized int counter() {
    return counter;
  }

  public synchronized boolean waitForZero(long timeout) throws InterruptedException {
    if (counter == 0) {
      RequestCountingUtil.log.log("No running requests (did not wait).");
      return true;
    }

    RequestCountingUtil.log.log("Waiting until no running requests (current count: " + counter + ", timeout: " + timeout + " ms)...");
    long waitStart = System.currentTimeMillis();
    long maxWaitEnd = waitStart + timeout;
    // Each wakeup rechecks the count, because notifyAll, a spurious wakeup and a timeout all
    // return the same way. For example, with a timeout of 500 ms, a count that reaches zero at 120
    // ms returns true; otherwise the method returns false once 500 ms have passed.
    for (;;) {
      long remaining = maxWaitEnd - System.currentTimeMillis();
      // wait(0) would block indefinitely and a negative value is rejected
      if (remaining > 0) {
        wait(remaining);
      }
      if (counter == 0) {
        long waitLimit = System.currentTimeMillis() - waitStart;
        RequestCountingUtil.log.log("No running requests (waited for " + waitLimit + " ms).");
        return true;
      }
      if (System.currentTimeMillis() >= maxWaitEnd) {
        RequestCountingUtil.log.log(counter + " requests still running (timeout reached).");
        return false;
      }
    }
  }
}
