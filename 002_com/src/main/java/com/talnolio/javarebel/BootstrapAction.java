/*
 * Runs agent startup as a privileged action. When rebel.trace_class_transform is set, it first
 * registers a transformer that traces matching classes. It then marks startup and either logs that
 * init is deferred, or opens the JMX agent gate and initializes the agent at once.
 */
package com.talnolio.javarebel;

import java.lang.instrument.Instrumentation;
import java.security.PrivilegedAction;

import com.talnolio.jrebelbase.reorder.AgentOrchestrator;
import com.talnolio.jrebelbase.util.JmxAgentGate;

class BootstrapAction implements PrivilegedAction<Object> {

  final Instrumentation instrumentation;

  final Logger2 log;

  BootstrapAction(Instrumentation instrumentation, Logger2 log) {
    this.instrumentation = instrumentation;
    this.log = log;
  }

  @Override
  public Object run() {
    String traceFilter = System.getProperty("rebel.trace_class_transform");
    if (traceFilter != null) {
      instrumentation.addTransformer(new TraceTransformer(this, traceFilter));
    }

    AgentOrchestrator.markJRebelStarting();
    if (RebelAgent.isThreadHookedFlag() && RebelAgent.isLauncherMain()) {
      log.info("Using deferred init");
    } else {
      JmxAgentGate.allowJmxAgentStart();
      RebelAgent.init();
    }
    return null;
  }

}
