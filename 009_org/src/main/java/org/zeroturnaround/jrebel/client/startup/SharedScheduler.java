package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One scheduler for the IDE plug-in's background and delayed work. Its threads are daemons, so
 * they never keep the IDE from exiting.
 */
public final class SharedScheduler {

  private static final int POOL_SIZE = 2;

  private static volatile ScheduledExecutorService executor;

  private SharedScheduler() {
  }

  /**
   * Creates the scheduler if no caller has done so yet.
   */
  public static void init() {
    getExecutor();
  }

  public static ScheduledExecutorService getExecutor() {
    ScheduledExecutorService result = executor;
    if (result == null) {
      synchronized (SharedScheduler.class) {
        result = executor;
        if (result == null) {
          ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(POOL_SIZE, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            public Thread newThread(Runnable r) {
              Thread t = new Thread(r, "JRebel-SharedScheduler-" + count.incrementAndGet());
              t.setDaemon(true);
              return t;
            }
          });
          pool.setRemoveOnCancelPolicy(true);
          executor = result = pool;
        }
      }
    }
    return result;
  }
}
