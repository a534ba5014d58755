/*
 * Builds the lease manager's worker threads; they are daemon threads so they never block JVM exit,
 * numbered from 1 and with no context class loader.
 */
package com.talnolio.javarebel;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * LeaseManager thread factory
 */
class LeaseThreadFactory implements ThreadFactory {

  private final AtomicInteger threadCounter = new AtomicInteger(0);

  @Override
  public Thread newThread(Runnable runnable) {
    Thread t = new Thread(runnable, "rebel-leaseManager-" + threadCounter.incrementAndGet());
    t.setContextClassLoader(null);
    t.setDaemon(true);
    return t;
  }

}
