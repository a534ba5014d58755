/*
 * Blocks on the WeakKey reference queue and passes each dequeued key to
 * LeakTracker.removeAndReport until the thread is interrupted.
 */
package com.talnolio.javarebel;

final class ReferenceCleaner implements Runnable {

  public void run() {
    try {
      while (true) {
        final WeakKey key = (WeakKey)WeakKey.getQueue().remove();
        LeakTracker.removeAndReport(key);
      }
    } catch (InterruptedException e) {
      // interrupted: stop cleaning
    }
  }
}
