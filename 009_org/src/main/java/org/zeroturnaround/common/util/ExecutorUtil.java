package org.zeroturnaround.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors whose threads are named and do not keep the JVM alive.
 */
public final class ExecutorUtil {

  private ExecutorUtil() {
  }

  /**
   * @param nameFormat the thread name, where "%d" stands for the number of the thread, such as "rebel-lookup-%d".
   */
  public static ExecutorService newSingleThreadExecutor(String nameFormat) {
    return Executors.newSingleThreadExecutor(newThreadFactory(nameFormat));
  }

  private static ThreadFactory newThreadFactory(final String nameFormat) {
    final AtomicInteger count = new AtomicInteger();
    return new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, String.format(nameFormat, count.getAndIncrement()));
        thread.setDaemon(true);
        return thread;
      }
    };
  }
}
