package com.talnolio.jrebelbase.util;

import java.util.concurrent.TimeUnit;

/**
 * Run by the rebel-jmx-delay thread once the agent has started: allows the JMX agent to start
 * after JmxAgentGate.DELAY_SECONDS, should the bootstrap not have allowed it by then.
 */
class JmxDelayTask implements Runnable {

  @Override
  public void run() {
    try {
      TimeUnit.SECONDS.sleep(JmxAgentGate.DELAY_SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    JmxAgentGate.allowJmxAgentStart();
  }
}
