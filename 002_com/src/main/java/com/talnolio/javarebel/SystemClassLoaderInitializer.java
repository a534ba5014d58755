/*
 * Lets threads block until initSystemClassLoader has run. That method forces the system class
 * loader to be created and used, then releases a one-shot latch.
 */
package com.talnolio.javarebel;

import java.util.concurrent.CountDownLatch;

public class SystemClassLoaderInitializer {

  private static final CountDownLatch initLatch = new CountDownLatch(1);

  public static void initSystemClassLoader() {
    ClassLoader.getSystemResource("initsyscl");
    try {
      Class.forName(Object.class.getName(), true, ClassLoader.getSystemClassLoader());
    }
    catch (ClassNotFoundException ignored) {
      // ignore
    }
    initLatch.countDown();
  }

  public static void waitForSystemClassLoaderInitialization() {
    try {
      initLatch.await();
    }
    catch (InterruptedException ignored) {
      // Interruption ends the wait early, and the thread's interrupt flag is restored.
      Thread.currentThread().interrupt();
    }
  }

}
