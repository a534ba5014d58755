/*
 * Creates named daemon threads in the thread group of the thread that built the factory, with a
 * null context class loader and normal priority, creating each one inside
 * SecurityController.doWithoutSecurityManager.
 */
package com.talnolio.javarebel;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedAction;

public class NamedThreadFactory implements ThreadFactory {
  static final AtomicInteger poolNumber = new AtomicInteger(1);
  final AtomicInteger threadCount = new AtomicInteger(1);
  final ThreadGroup group;
  final String namePrefix;

  public NamedThreadFactory(String name) {
    this.group = Thread.currentThread().getThreadGroup();
    // poolNumber is shared by every factory and threadCount is per factory; e.g. the first factory
    // named io names its threads rebel-io-pool-1-thread-1, rebel-io-pool-1-thread-2, and so on.
    namePrefix = "rebel-" + name + "-pool-" + poolNumber.getAndIncrement() + "-thread-";
  }

  @Override
  public Thread newThread(final Runnable r) {
    return SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction<Thread>() {
      @Override
      public Thread run() {
        Thread t = new Thread(group, r, namePrefix + threadCount.getAndIncrement());
        t.setDaemon(true);
        t.setContextClassLoader(null);
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
      }
    });
  }
}
