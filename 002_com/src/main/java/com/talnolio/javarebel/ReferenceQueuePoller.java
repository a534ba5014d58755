/*
 * Blocks on the reference queue and hands each key whose resource was collected to
 * ResourceLeakRegistry.reportAndRemove; an interrupt restores the flag and ends the loop.
 */
package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;

class ReferenceQueuePoller implements Runnable {

  final ReferenceQueue queue;

  ReferenceQueuePoller(ReferenceQueue q) {
    queue = q;
  }

  @Override
  public void run() {
    while (true) {
      try {
        WeakResourceKey key = (WeakResourceKey) queue.remove();
        ResourceLeakRegistry.reportAndRemove(key);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
  }

}
