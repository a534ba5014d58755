/*
 * Holds back JMX agent startup until the rebel agent allows it or ten seconds pass, using a
 * one-shot latch shared by all threads. rebelAgentStarted runs JmxDelayTask on a daemon thread,
 * with the security manager disabled while that thread is created. jmxAgentStarted blocks its
 * caller until allowJmxAgentStart counts the latch down.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.Logger2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.IntegrationFactory;

public class JmxAgentGate {

  private static final CountDownLatch startLatch = new CountDownLatch(1);

  static final int DELAY_SECONDS = 10;

  public static void jmxAgentStarted() {
    // After allowJmxAgentStart has run, callers return at once without logging.
    if (startLatch.getCount() == 0L) {
      return;
    }

    Logger2.getLogger("JmxAgentUtil").info("Delay start of JMX agent.");
    try {
      if (!startLatch.await(DELAY_SECONDS, TimeUnit.SECONDS)) {
        Logger2.getLogger("JmxAgentUtil").warn("JMX agent start was not allowed in {} seconds, starting it anyway.", DELAY_SECONDS);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag and stops waiting; the agent start then proceeds.
      Thread.currentThread().interrupt();
    }
  }

  public static void allowJmxAgentStart() {
    Logger2.getLogger("JmxAgentUtil").info("Allow start of JMX agent.");
    startLatch.countDown();
  }

  public static void rebelAgentStarted() {
    Runnable run = new JmxDelayTask();

    IntegrationFactory.getInstance().disableSecurityManager();
    try {
      Thread delayedTask = new Thread(run, "rebel-jmx-delay");
      delayedTask.setDaemon(true);
      delayedTask.setContextClassLoader(null);
      delayedTask.start();
    } finally {
      // Runs even if creating or starting the thread throws.
      IntegrationFactory.getInstance().enableSecurityManager();
    }
  }
}
