package com.talnolio.jrebelbase.reorder;

import com.talnolio.javarebel.ClassTransformer;
import com.talnolio.javarebel.RebelUtil;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.ReTransformer;
import com.talnolio.javarebel.TransformScope;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.util.BootstrapRegistry;

import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * This class provides transformation ordering and dispatching.
 * <p>
 * Responsibilities:
 * <ul>
 * <li>Agent start reordering</li>
 * <li>Applying the class transformers after the last retransform-capable agent.</li>
 * <li>Dispatching the bytecode transformation to the agents' transformers.</li>
 * </ul>
 */
public class AgentReorderer {

  private static Logger2 log; // NOTE: not initialized until markJRebelInitalized()

  /**
   * Stores pending agents to be invoked after JavaRebel has been initialized.
   */
  private static final List<DelayedAgent> delayedAgents = new ArrayList<DelayedAgent>();

  /**
   * Contains agents from the 'early stage', i.e. delayed agents registered before the VM had booted.
   */
  private static final Collection<JRebelTransformer> earlyAgents = new ArrayList<JRebelTransformer>();

  /**
   * Started agents, most recent first. Searched for the most recent retransform-capable agent.
   */
  private static final Deque<JRebelTransformer> startStack = new ArrayDeque<JRebelTransformer>();

  /**
   * Stores currently which agents have retransformation capability.
   */
  private static final Set<JRebelTransformer> retransformCapable = new HashSet<JRebelTransformer>();

  /**
   * The most recently started agent with retransformation capability.
   */
  private static volatile JRebelTransformer activeTransformer = null;

  /**
   * The agent that started one of JRebel's own classes. Its transformations are passed through directly.
   */
  private static volatile JRebelTransformer bypassTransformer = null;

  /**
   * Stores flag which tells us when JavaRebel main is initialized.
   */
  private static volatile boolean jrebelInitialized = false;

  /**
   * Stores flag which tells us whether any agent other than JRebel's own has been started.
   */
  private static volatile boolean otherAgentsPresent = false;

  /**
   * Per-thread nesting depth of transformations done through the active transformer.
   */
  private static final ThreadLocal<Integer> transformDepth = new CounterThreadLocal();

  /**
   * Transformer applied after the active transformer has transformed a class.
   */
  private static ClassTransformer classTransformer = null;

  /**
   * Applied to the result of classTransformer, if set.
   */
  private static ReTransformer classReTransformer = null;

  /**
   * Updates the classTransformer.
   *
   * @param newClassTransformer ClassTransformer for dispatching.
   */
  public static void setClassTransformer(ClassTransformer newClassTransformer) {
    classTransformer = newClassTransformer;
  }

  /**
   * Updates the classReTransformer.
   *
   * @param newClassReTransformer ReTransformer for dispatching.
   */
  public static void setClassReTransformer(ReTransformer newClassReTransformer) {
    classReTransformer = newClassReTransformer;
  }

  /**
   * Starts an agent in the according order. Agents other than JRebel's own are delayed until JRebel is initialized;
   * those delayed before the VM has booted belong to the <code>earlyAgents</code> collection.
   *
   * @param className className to run the call.
   * @param methodName method name to be run.
   * @param arg argument for the stated method.
   * @param transformer the transformer we're starting.
   * @throws Throwable - whatever starting the agent throws.
   */
  public static void start(String className, String methodName, String arg, JRebelTransformer transformer) throws Throwable {
    // Pushed before any branch, so an agent that fails to start stays on the stack and can still
    // become the active transformer.
    startStack.addFirst(transformer);
    if (jrebelInitialized) {
      log.info("Forwarding agent: {}", className);
      boolean oldOtherAgentsPresent = otherAgentsPresent;
      otherAgentsPresent = true;
      try {
        transformer._jrLoadClassAndStartAgent(className, methodName, arg);
      } catch (Throwable e) {
        log.error("Invoking " + className + "." + methodName + " failed with : " + e, e);
        // Only a failed forwarded start undoes the flag; the delayed branch sets it for good.
        otherAgentsPresent = oldOtherAgentsPresent;
        // we need to propagate this back
        throw e;
      }
    } else if (isInternalClass(className)) {
      bypassTransformer = transformer;
      transformer._jrLoadClassAndStartAgent(className, methodName, arg);
    } else {
      otherAgentsPresent = true;
      addDelayedAgent(className, methodName, arg, transformer);
    }
  }

  /**
   * Informs that JRebel is fully initialized. Also, invoke the pending agents.
   */
  public static void markJRebelInitalized() {
    // invokeDelayedAgents logs, so log must be assigned before it runs.
    jrebelInitialized = true;
    log = Logger2.getLogger("InstrumentationInit");
    invokeDelayedAgents();
  }

  public static void markJRebelStarting() {
    activeTransformer = null;
  }

  private static void invokeDelayedAgents() {
    // Runs agents in registration order. A failing agent throws out of the loop, and the list is
    // then not cleared.
    for (DelayedAgent agent : delayedAgents) {
      log.info("Invoking delayed agent: {} is early: {}", agent, earlyAgents.contains(agent.getAgent()));
      agent.loadAgent();
    }
    delayedAgents.clear();
  }

  private static void addDelayedAgent(String className, String methodName, String arg, JRebelTransformer transformer) {
    DelayedAgent delayedAgent = new DelayedAgent(className, methodName, arg, transformer);
    delayedAgents.add(delayedAgent);
    // Only agents delayed before the VM has booted count as early agents.
    if (!VmBooted.booted) {
      earlyAgents.add(transformer);
    }
  }

  /**
   *
   * @return true if any agent other than JRebel's own has been started.
   */
  public static boolean hasOtherAgents() {
    return otherAgentsPresent;
  }
  
  public static byte[] transform(JRebelTransformer instrumentator, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer, boolean shared) {
    return transform(instrumentator, null, loader,  className, classBeingRedefined, protectionDomain, classfileBuffer, shared);
  } 
  
  /**
   * Method that dispatches the call to the corresponding transformer.
   * <p> 
   * <ul>
   * <li>If the transformer is <code>bypassTransformer</code>, only its own transformation is done.</li>
   * <li>Early agents skip boot classes when <code>shared</code> is false.</li>
   * <li>Call the same proxied method from the current transformer.</li>
   * <li>If <code>shared</code> is set and the current transformer is the active one, dispatches the result to the class transformers.</li>
   * <li>A failure of the transformer is rethrown if the class transformers did not produce a different result.</li>
   * </ul>
   *
   * @param instrumentator transformer to dispatch the call.
   * @param loader class-loader to fire this transformation.
   * @param className fully qualified class name.
   * @param classBeingRedefined the class to be redefined if exists. 
   * @param protectionDomain protection-domain.
   * @param classfileBuffer the class file as byte buffer.
   * @param shared flag informed by the caller.
   * @return result of dispatching to the selected transformer.
   */
  public static byte[] transform(JRebelTransformer instrumentator, Object module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer, boolean shared) {
    if (instrumentator == bypassTransformer) {
      return instrumentator._jrTransform(module, loader, className, classBeingRedefined, protectionDomain, classfileBuffer, shared);
    }
    // Early agents leave boot classes unchanged when shared is false; runEarlyAgents is the path
    // that applies them to boot classes.
    if (!shared && earlyAgents.size() != 0 && BootstrapRegistry.isBootClass(className) && earlyAgents.contains(instrumentator)) {
      return classfileBuffer;
    }
    byte[] res = null;
    Throwable throwable = null;
    boolean isJRebelTransformer;
    synchronized (instrumentator) {
      isJRebelTransformer = instrumentator == activeTransformer;
    }
    // The class transformers run only after the active transformer, and only when shared is set.
    boolean hasReloadTransformer = shared && isJRebelTransformer && classTransformer != null;
    if (isJRebelTransformer) {
      // Raises the depth so isLastInstTransforming is true while the active transformer runs,
      // including nested transformations on this thread.
      transformDepth.set(transformDepth.get() + 1);
    }
    try {
      res = instrumentator._jrTransform(module, loader, className, classBeingRedefined, protectionDomain, classfileBuffer, shared);
    } catch (Throwable e) {
      throwable = e;
    } finally {
      if (isJRebelTransformer) {
        transformDepth.set(transformDepth.get() - 1);
      }
    }
    if (hasReloadTransformer) {
      if (res != null) {
        // A null result means unchanged, so the class transformers get the original bytes.
        classfileBuffer = res;
      }
      transformDepth.set(transformDepth.get() + 1);
      if (classBeingRedefined != null) {
        // The scope is entered only for redefinitions and left in finally.
        TransformScope.enter(className);
      }
      try {
        // The Module type is used only when Java 9 or later is present.
        Module classModule = EnvironmentUtil.hasJava9() ? (Module)module : null;
        res = classTransformer.doTransform(classModule, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
        if (classReTransformer != null) {
          res = classReTransformer.doTransform(classModule, loader, className, classBeingRedefined, protectionDomain, res);
        }
      } finally {
        if (classBeingRedefined != null) {
          TransformScope.exit();
        }
        transformDepth.set(transformDepth.get() - 1);
      }
    }
    // An error is swallowed only if the class transformers returned a new array. Example: the
    // agent throws and classTransformer returns fresh bytes, so those are returned. If it returns
    // the buffer it was given, or null, the error is rethrown.
    if (throwable != null && (res == classfileBuffer || res == null)) {
      log.error("Rethrow issue with {}", className, throwable);
      RebelUtil.rethrowChecked(throwable);
    }
    return res;
  }

  public static byte[] runEarlyAgents(Object module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer, boolean shared) {
    // Chains the early agents: each gets the previous agent's output, and a null result keeps the
    // current bytes. The first Throwable ends the chain.
    if (earlyAgents.size() != 0 && BootstrapRegistry.isBootClass(className)) {
      try {
        for (JRebelTransformer instrumentator : earlyAgents) {
          byte[] tmp = instrumentator._jrTransform(module, loader, className, classBeingRedefined, protectionDomain, classfileBuffer, shared);
          if (tmp != null) {
            classfileBuffer = tmp;
          }
        }
      } catch (Throwable e) {
        log.error("Rethrow issue with {}", className, e);
        RebelUtil.rethrowChecked(e);
      }
    }
    return classfileBuffer;
  }

  /**
   * Synchronized so that updates to the capable set and the active transformer do not interleave.
   */
  public synchronized static void setRetransformCapable(JRebelTransformer transformer, boolean shared) {
    if (shared) {
      retransformCapable.add(transformer);
    } else {
      retransformCapable.remove(transformer);
    }
    updateActiveTransformer();
  }

  /**
   * startStack is most recent first, so the most recently started capable agent wins; null if none
   * is capable.
   */
  private static void updateActiveTransformer() {
    for (JRebelTransformer transformer : startStack) {
      if (retransformCapable.contains(transformer)) {
        activeTransformer = transformer;
        return;
      }
    }
    activeTransformer = null;
  }

  public static boolean areWeLast() {
    // we have no activeTransformer
    return activeTransformer == null
        // or the active transformer is the one that started JRebel's own class
        || bypassTransformer != null && bypassTransformer == activeTransformer;
  }

  public static boolean isLastInstTransforming() {
    // Greater than zero while the active transformer or the class transformers run on this thread.
    return transformDepth.get() > 0;
  }

  private static final String[] internalPrefixes = {
    "com.talnolio.reload.", "org.zeroturnaround.reload.",
    "com.talnolio.javarebel.", "org.zeroturnaround.javarebel.",
    "com.talnolio.jrebel.", "org.zeroturnaround.jrebel.",
    "com.talnolio.jrebelbase."
  };

  /**
   * A null name is never internal. The trailing dots keep matches to whole package names.
   */
  private static boolean isInternalClass(String className) {
    if (className != null) {
      for (String prefix : internalPrefixes) {
        if (className.startsWith(prefix)) {
          return true;
        }
      }
    }
    return false;
  }

  // call to trigger static init
  public static void init() {
  }
}
