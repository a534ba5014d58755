/*
 * Thread factory for the lease manager's scheduler. It names threads with a counter starting at 1
 * and makes them daemons, so pending lease work never keeps the JVM alive.
 */
package com.talnolio.javarebel;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class LeaseThreadFactory implements ThreadFactory {

  private final AtomicInteger threadCounter = new AtomicInteger(0);
  @Override
  public final Thread newThread(final Runnable runnable) {
    final Thread newThread = new Thread(runnable, "rebel-leaseManager-" + threadCounter.incrementAndGet());
    newThread.setDaemon(true);
    return newThread;
  }

}
