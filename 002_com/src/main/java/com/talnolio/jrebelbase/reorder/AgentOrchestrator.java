/*
 * Coordinates other Java agents' class transformers with JRebel's own. Agents started before
 * markJRebelInitalized are queued, except those whose class lies in a JRebel package: those start
 * at once and become javaRebelAgent, and the queue runs when initialization is marked. Started
 * agents are kept newest first, and setRetransformCapable picks the newest retransform-capable
 * one. Only during that agent's retransform calls, with a class transformer set, does transform
 * run JRebel's transformers on its output. Agents queued before the VM booted handle boot classes
 * through runEarlyAgents instead, and a per-thread depth count marks guarded transforms.
 */
package com.talnolio.jrebelbase.reorder;

import com.talnolio.javarebel.ClassPathUtil;
import com.talnolio.javarebel.DebugDumper;
import com.talnolio.javarebel.ClassRetransformer;
import com.talnolio.javarebel.JRebelClassFileTransformer;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.ReloadScope;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.util.BootstrapPath;

import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class AgentOrchestrator {
  /**
   * This is assigned only in markJRebelInitalized; the logging branch of start runs only after
   * that.
   */
  private static Logger2 logger;

  // The delayed agents
  private static final List<DelayedAgent> delayedAgents = new ArrayList<DelayedAgent>();

  // agents delayed before the VM booted
  private static final Collection<JRebelTransformer> earlyAgents = new ArrayList<>();

  // All agents passed to start, most recent first
  private static final Deque<JRebelTransformer>      startedAgents           = new ArrayDeque<JRebelTransformer>();

  // re-transform capable agents
  private static final Set<JRebelTransformer>        retransformCapableAgents = new HashSet<JRebelTransformer>();

  // Last agent that might re-transform when asked
  private static volatile JRebelTransformer           lastRetransformAgent    = null;

  // set when an agent from a JRebel package is started
  private static volatile JRebelTransformer           javaRebelAgent          = null;

  // Is JRebel agent initialized
  private static volatile boolean                   jrebelInitialized       = false;

  /**
   * Becomes true once a non-JRebel agent is queued or any agent is forwarded after initialization;
   * hasOtherAgents reports it.
   */
  private static volatile boolean                   otherAgentsStarted      = false;

  /**
   * Per-thread nesting count, raised around the chosen retransform agent's transform and around
   * JRebel's own pass; isLastInstTransforming reads it.
   */
  private static final ThreadLocal<Integer>         transformDepth          = new CounterThreadLocal();

  private static JRebelClassFileTransformer classTransformer = null;

  public static void setClassTransformer(JRebelClassFileTransformer classTransformer) {
    AgentOrchestrator.classTransformer = classTransformer;
  }

  private static ClassRetransformer classReTransformer  = null;

  public static void setClassReTransformer(ClassRetransformer classReTransformer) {
    AgentOrchestrator.classReTransformer = classReTransformer;
  }

  public static void start(String agentClass, String agentArgs, String originalAgentOpts, JRebelTransformer agent) throws Throwable {
    // Every agent is recorded first, whichever branch runs, so updateRetransformAgent can later
    // find it by start order.
    startedAgents.addFirst(agent);

    if (jrebelInitialized) {
      logger.info("Forwarding agent: {}", agentClass);
      
      // mark other agents as started before invoking the agent directly
      
      boolean wasOtherAgentsStarted = otherAgentsStarted;
      otherAgentsStarted = true;
      
      try {
        agent._jrLoadClassAndStartAgent(agentClass, agentArgs, originalAgentOpts);
      } catch (Throwable e) {
        logger.error("Invoking " + agentClass + "." + agentArgs + " failed with : " + e, e);
        otherAgentsStarted = wasOtherAgentsStarted;
        throw e;
      }
    } else {
      // Before initialization only JRebel's own agent starts at once:
      // "com.talnolio.javarebel.Main" starts here, while "org.example.Agent" is queued.
      if (isJavaRebelClass(agentClass)) {
        javaRebelAgent = agent;
        agent._jrLoadClassAndStartAgent(agentClass, agentArgs, originalAgentOpts);
      } else {
        otherAgentsStarted = true;
        addDelayedAgent(agentClass, agentArgs, originalAgentOpts, agent);
      }
    }
  }

  public static void markJRebelInitalized() {
    jrebelInitialized = true;
    logger = Logger2.getLogger("InstrumentationInit");
    // Queued agents run only after the logger is set, since invokeDelayedAgents logs each one.
    invokeDelayedAgents();
  }

  public static void init() {
    // intentionally empty
  }

  public static void markJRebelStarting() {
    // This clears the choice until the next setRetransformCapable call recomputes it from
    // startedAgents.
    lastRetransformAgent = null;
  }

  private static void invokeDelayedAgents() {
    // Agents load in the order they were queued, and clearing afterwards keeps a later call from
    // loading them twice.
    for (DelayedAgent da : delayedAgents) {
      logger.info("Invoking delayed agent: {} is early: {}", da, earlyAgents.contains(da.getAgent()));
      da.loadAgent();
    }
    delayedAgents.clear();
  }

  private static void addDelayedAgent(String agentClass, String agentArgs, String originalAgentOpts, JRebelTransformer agent) {
    delayedAgents.add(new DelayedAgent(agentClass, agentArgs, originalAgentOpts, agent));
    // Agents queued before the VM booted are also remembered as early, which routes boot classes
    // to runEarlyAgents and makes transform skip them.
    if (!VmBooted.booted) {
      earlyAgents.add(agent);
    }
  }

  public static boolean hasOtherAgents() {
    return otherAgentsStarted;
  }

  public static byte[] transform(JRebelTransformer agent, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain,
                                 byte[] classfileBuffer, boolean reTransform) {
    // Overload without a module; the null module is passed on and becomes a null Module in
    // JRebel's pass.
    return transform(agent, null, loader, className, classBeingRedefined, domain, classfileBuffer, reTransform);

  }

  public static byte[] transform(JRebelTransformer agent, Object module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain,
                                 byte[] classfileBuffer, boolean reTransform) {

    // JRebel's own agent bypasses all coordination and transforms directly.
    if (agent == javaRebelAgent) {
      return agent._jrTransform(module, loader, className, classBeingRedefined, domain, classfileBuffer, reTransform);
    }

    // early agents already transform boot classes in runEarlyAgents
    if (!reTransform && earlyAgents.size() != 0 && BootstrapPath.isBootClass(loader, className)
        && earlyAgents.contains(agent)) {
      // Returned unchanged so an early agent is not applied twice to a boot class it already
      // handled in runEarlyAgents.
      return classfileBuffer;
    }

    byte[] new_bytes = null;
    Throwable error = null;

    boolean doInject, doTrans;
    // The decision is read once into locals so the increment and its matching decrement stay
    // paired even if lastRetransformAgent changes during the call.
    synchronized (agent) {
      doInject = agent == lastRetransformAgent;
      doTrans = reTransform && doInject && classTransformer != null;
    }

    if (doInject) {
      transformDepth.set(transformDepth.get() + 1);
    }
    // An agent failure is held rather than thrown so that JRebel's pass can still run; it is
    // rethrown later only if that pass yields no different bytes.
    try {
      // Transform with the agent
      new_bytes = agent._jrTransform(module, loader, className, classBeingRedefined, domain, classfileBuffer, reTransform);

    } catch (Throwable e) {
      // Remember the error for later
      error = e;
    } finally {
      if (doInject) {
        transformDepth.set(transformDepth.get() - 1);
      }
    }

    // Run JRebel after the last re-transform capable agent
    if (doTrans) {
      // JRebel works on the agent's output, or on the input bytes if the agent returned null. With
      // agents A then B started and both retransform capable, startedAgents is [B, A] and only B's
      // retransform calls reach this pass.
      if (new_bytes != null) {
        classfileBuffer = new_bytes;
      }
      transformDepth.set(transformDepth.get() + 1);
      if (classBeingRedefined != null) {
        // Only redefinitions of an existing class enter the reload scope, and the scope is exited
        // in finally.
        ReloadScope.enter(className);
      }
      try {
        // The Module type exists only from Java 9, so the untyped argument is cast only there.
        Module _module = EnvironmentUtil.hasJava9() ? (Module) module : null;
        new_bytes = classTransformer.doTransform(_module, loader, className, classBeingRedefined, domain, classfileBuffer);
        // When set, the retransformer works on classTransformer's output.
        if (classReTransformer != null) {
          new_bytes = classReTransformer.doTransform(_module, loader, className, classBeingRedefined, domain, new_bytes);
        }
      } finally {
        if (classBeingRedefined != null) {
          ReloadScope.exit();
        }
        transformDepth.set(transformDepth.get() - 1);
      }
    }
    if (error != null) {
      // The held error is rethrown only when no different bytes came out. For example, if an agent
      // throws outside doTrans, new_bytes stays null and the error is rethrown. If JRebel's pass
      // returned a new array, the error is dropped and those bytes are returned.
      if (new_bytes == classfileBuffer || new_bytes == null) {
        logger.error("Rethrow issue with {}", className, error);
        ClassPathUtil.rethrowChecked(error);
      }
    }

    // With the debug flag set, the before and after bytes are passed to the dumper.
    if (RebelFlags.getDebugRetransform() != null) {
      DebugDumper.dumpIfChanged(className, classBeingRedefined, classfileBuffer, new_bytes);
    }

    // Following the class file transformer convention, null means the class is left unchanged.
    return new_bytes;
  }

  public static byte[] runEarlyAgents(Object module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain,
      byte[] classfileBuffer, boolean reTransform) {
    // Each early agent receives the previous agent's output, in the order they were queued, and a
    // null result keeps the bytes so far. Non-boot classes pass through unchanged.
    if (earlyAgents.size() != 0 && BootstrapPath.isBootClass(loader, className)) {
      try {
        for (JRebelTransformer agent : earlyAgents) {
          byte[] new_bytes = agent._jrTransform(module, loader, className, classBeingRedefined, domain, classfileBuffer, reTransform);
          if (new_bytes != null) {
            classfileBuffer = new_bytes;
          }
        }
      } catch (Throwable t) {
        // The first failure stops the chain and is rethrown.
        logger.error("Rethrow issue with {}", className, t);
        ClassPathUtil.rethrowChecked(t);
      }
    }
    return classfileBuffer;
  }

  /**
   * Synchronized on the class so that the set and the recomputed choice change together.
   */
  public static synchronized void setRetransformCapable(JRebelTransformer agent, boolean canRetransform) {
    if (canRetransform) {
      retransformCapableAgents.add(agent);
    } else {
      retransformCapableAgents.remove(agent);
    }
    updateRetransformAgent();
  }

  private static void updateRetransformAgent() {
    // Newest-first order means the most recently started capable agent is chosen.
    for (JRebelTransformer agent : startedAgents) { // Iterate over Deque in LIFO order
      if (retransformCapableAgents.contains(agent)) {
        lastRetransformAgent = agent;
        return;
      }
    }
    // Reached when no started agent can retransform.
    lastRetransformAgent = null;
  }

  public static boolean areWeLast() {
    // True when no agent is chosen or when JRebel's own agent is the chosen one.
    return (lastRetransformAgent == null || (javaRebelAgent != null && javaRebelAgent == lastRetransformAgent));
  }

  public static boolean isLastInstTransforming() {
    // True only while this thread is inside one of the guarded transforms above.
    return transformDepth.get() > 0;
  }

  /**
   * Each prefix ends with a dot so that only classes inside these packages match.
   */
  private final static String[] javaRebelPackages = {
      "com.talnolio.reload.",
      "org.zeroturnaround.reload.",
      "com.talnolio.javarebel.",
      "org.zeroturnaround.javarebel.",
      "com.talnolio.jrebel.",
      "org.zeroturnaround.jrebel.",
      "com.talnolio.jrebelbase."
  };

  private static boolean isJavaRebelClass(String agentClass) {
    // A null class name counts as not being JRebel's.
    if (agentClass != null) {
      for (String prefix : javaRebelPackages) {
        if (agentClass.startsWith(prefix)) {
          return true;
        }
      }
    }
    return false;
  }
}
