/*
 * Creates daemon threads named rebel-leaseManager-1, -2 and so on, so lease work never keeps the
 * JVM from exiting.
 */
package com.talnolio.javarebel;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class LeaseThreadFactory implements ThreadFactory {
  private final AtomicInteger counter = new AtomicInteger(0);

  @Override
  public final Thread newThread(Runnable runnable) {
    Thread t = new Thread(runnable, "rebel-leaseManager-" + counter.incrementAndGet());
    t.setDaemon(true);
    return t;
  }
}
