package com.talnolio.jrebelbase.reorder;

import com.talnolio.javarebel.NativePrefixTransformer;
import com.talnolio.javarebel.CopiedList;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.MonitorCounter;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Arrays;

/**
 * Handles agent init() and transform() calls so that agents other than JRebel can be started in the right order.
 * Init calls from other agents received before the JRebel agent is initialized are queued and run once it is.
 */
public class AgentBootstrap
{
  private static final RebelLogger logger = RebelLogger.getInstance("InstrumentationInit");

  /* static state */
  private static final List<InstrumentationInitInvocation> pendingInits = new CopiedList<InstrumentationInitInvocation>();

  /** Agent whose transform() calls get the post transformer. Set on a forwarded or blocked init(), cleared when the JRebel agent is initialized */
  private static volatile AgentHook forwardingAgent = null;
  /** The JRebel agent. Its transform() calls are passed through directly */
  private static volatile AgentHook jrebelAgent = null;

  /** Set once the JRebel agent is initialized. Never set back to false */
  private static volatile boolean initialized = false;

  /** While set, the post transformer is not applied to forwarded transformations. */
  private static volatile boolean initBlocked = false;

  /** Set once an init() of an agent other than JRebel has been received. */
  private static volatile boolean initDelayed = false;

  /** Held while a forwarded init or a transformation is running. */
  private static final MonitorCounter transformGuard = new MonitorCounter();

  /**
   * Applied after a forwarded agent's own transformation; while null, forwarded results are
   * returned without post processing.
   */
  private static NativePrefixTransformer postTransformer = null;
  
  public static void setPostTransformer(NativePrefixTransformer transformer) {
    postTransformer = transformer;
  }
  
  /**
   * Entry point for init() forwarding and reorder initialization delay.
   */
  public static void invoke(String className, String methodname, String optionsString, AgentHook preInst) throws Throwable
  {
    // Once JRebel is up, other agents start at once; holding the guard makes isTransforming()
    // report true while their init runs.
    if (initialized) {
      logger.debug("forwarding agent init: {}", className);
      forwardingAgent = preInst;
      initDelayed = true;
      transformGuard.enter();
      try {
        preInst._jrloadClassAndStartAgent(className, methodname, optionsString);
      } finally {
        transformGuard.exit();
      }

    } else if (isJRebelClass(className)) {
      logger.debug("jrebel agent init: {}", className);
      forwardingAgent = null;
      jrebelAgent = preInst;
      preInst._jrloadClassAndStartAgent(className, methodname, optionsString);
      finishInit();

    } else {
      logger.debug("delaying agent init: {}", className);
      initDelayed = true;
      // While blocked, the latest queued agent becomes forwardingAgent, but its transformations
      // are not post-transformed until the block is lifted.
      if (initBlocked)
        forwardingAgent = preInst;
      queueInit(className, methodname, optionsString, preInst);
    }
  }

  /**
   * Public, so it can be called outside invoke(); it leaves forwardingAgent as it is.
   */
  public static void finishInit() {
    initialized = true;
    initBlocked = false;
    runPendingInits();
  }

  public static void blockInit() {
    initBlocked = true;
  }

  /**
   * If a queued init throws, the exception propagates, later entries do not start and the queue is
   * not cleared.
   */
  private static void runPendingInits() {
    transformGuard.enter();
    try {
      for (InstrumentationInitInvocation i: pendingInits)
        i.startAgent();
      pendingInits.clear();
    } finally {
      transformGuard.exit();
    }
  }

  private static void queueInit(String className, String methodname, String optionsString, AgentHook preInst) {
    pendingInits.add(new InstrumentationInitInvocation(className, methodname, optionsString, preInst));
  }

  /**
   * Returns true once an init() of an agent other than JRebel has been received
   */
  public static boolean isInitDelayed() {
    return initDelayed;
  }

  public static byte[] transform(AgentHook _androidReloadAgent, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer, boolean retransforming) throws IllegalClassFormatException
  {
    // JRebel's own transformations bypass the guard, the error handling and the post transformer.
    if (_androidReloadAgent == jrebelAgent)
      return _androidReloadAgent._jr$transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer,
          retransforming);

    byte[] result = null;
    Throwable error = null;
    // Decided before the agent runs; retransformations and agents other than forwardingAgent are
    // never post-transformed.
    boolean preTransform = !retransforming && _androidReloadAgent == forwardingAgent && postTransformer != null
        && !initBlocked;
    try {
      transformGuard.enter();
      result = _androidReloadAgent._jr$transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer, retransforming);

    } catch (Throwable t) {
      error = t;
    } finally {
      transformGuard.exit();
    }
    if (preTransform) {
      // A null result means the agent left the class unchanged, so the post transformer gets the
      // original bytes.
      if (result != null) classfileBuffer = result;
      result = postTransformer.transformWithGuard(loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    }
    // This is an identity check: a result that is the same array as the input counts as unchanged,
    // so the error is thrown.
    if (error != null && (result == classfileBuffer || result == null)) {
      IllegalClassFormatException cfe = new IllegalClassFormatException();
      cfe.initCause(error);
      throw cfe;
    }
    return result;
  }
  
  /**
   * True until JRebel is initialized, and again whenever no agent is being forwarded.
   */
  public static boolean isInitPending() {
    return !initialized || forwardingAgent == null;
  }
  
  public static boolean isTransforming() {
    return transformGuard.isHeld();
  }
  
  /**
   * Each prefix ends with '.', so com.talnolio.jrebelbase.X does not match
   * "com.talnolio.jrebel." and needs its own entry.
   */
  private static final List<String> excludedPrefixes = Arrays.asList(new String[] {
    "com.talnolio.reload.",
    "org.zeroturnaround.reload.",
    "com.talnolio.javarebel.",
    "org.zeroturnaround.javarebel.",
    "com.talnolio.jrebel.",
    "org.zeroturnaround.jrebel.",
    "com.talnolio.jrebelbase.", 
  });

  public static boolean isJRebelClass(String className) {
    // A null name is never treated as a JRebel class.
    if (className != null) {
      for (String p: excludedPrefixes)
        if (className.startsWith(p))
          return true;
    }
    return false;
  }
  
  public static void init() {
    // empty
  }

}
