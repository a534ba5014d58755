/*
 * Coordinates agent startup. rebelAgentStarted runs RebelAgentStartTask on a new daemon thread.
 * jmxAgentStarted makes its caller wait on agentLatch, but only after delayJmxAgentStart has set
 * the delay flag.
 */
package com.talnolio.jrebelbase.util;

import com.talnolio.javarebel.Logger2;

import java.util.concurrent.CountDownLatch;

import org.zeroturnaround.javarebel.IntegrationFactory;

public class AgentStartup {
  
  static final CountDownLatch agentLatch = new CountDownLatch(1);
  private static volatile boolean jmxDelayed = false;
  
  /**
   * Returns at once when no delay was requested. Otherwise it blocks until agentLatch reaches
   * zero; an interrupt ends the wait early and sets the thread's interrupt flag again.
   */
  public static void jmxAgentStarted() {
    if (!jmxDelayed) {
      return;
    }
    if (agentLatch.getCount() > 0) {
      Logger2.getLogger("JmxAgentUtil").info("Delay start of JMX agent.");
    }
    try {
      agentLatch.await();
    } catch (InterruptedException ignored) {
      // Restore the interrupt flag
      Thread.currentThread().interrupt();
    }
  }
  
  public static void delayJmxAgentStart() {
    jmxDelayed = true;
  }
  
  public static void rebelAgentStarted() {
    RebelAgentStartTask initRunnable = new RebelAgentStartTask();

    // Disable security manager while the thread is created.
    IntegrationFactory.getInstance().disableSecurityManager();
    try {
      Thread t = new Thread(initRunnable);
      t.setDaemon(true);
      // Unset the context classloader for this thread.
      t.setContextClassLoader(null);
      t.start();
    } finally {
      // Re-enable security manager
      IntegrationFactory.getInstance().enableSecurityManager();
    }
  }

}
