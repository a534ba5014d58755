package com.talnolio.javarebel;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

public class DebuggerIntegrationFactory {
  private static final BootLogs log = BootLogs.getInstance("Core");

  public static volatile boolean useRetransformationTrap = false;

  private static final String SUN_DBG_WORKER_THREAD_NAME = "rebel-debugger-thread";
  private static final String SUN_DBG_TERMINATION_THREAD_NAME = "rebel-debugger-shutdown-thread";

  static volatile boolean tryReattach = false;

  static {
    DynamicInvoker.init();
  }

  /**
   * Initializes the debugger integration if a debugger is enabled.
   */
  public static void init() {
    // Blocks until the trap thread counts down the latch, so init returns only once that thread is
    // running. If interrupted, the wait ends early and the interrupt flag is restored.
    if (RebelFlags.isDebuggerIntegration()) {
      //start the debugger thread and wait until it is running
      final CountDownLatch latch = new CountDownLatch(1);
      new TrapThread(SUN_DBG_WORKER_THREAD_NAME, latch).start();
      try {
        latch.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // The shutdown hook is registered only when a debugger is enabled.
      Runtime.getRuntime().addShutdownHook(new DebuggerShutdownThread(SUN_DBG_TERMINATION_THREAD_NAME));
    }
  }

  /**
   * Marks the debugger as detached and requests a reattach when it was attached.
   */
  static void trap() {
    // Cleared first, so a detach seen while not attached never requests a reattach.
    tryReattach = false;
    if (DebuggerState.enabled) {
      DebuggerState.enabled = false;
      log.info("Debugger detached");
      tryReattach = true;
    }
  }

  public static void trapRetransformation(String classname) {
    log.info("retransformation notification for '{}' using trapRetrasformation", classname);
  }


  /**
   * @return true if the debugger is attached
   */
  public static boolean isAttached() {
    return DebuggerState.enabled;
  }

  /**
   * Marks the debugger as attached and records its description.
   * @param dbgConfig an informative human-readable description given by the debugger
   * @return the class through which the debugger controls further reloading
   */
  public static Object attach(int major, int minor, String dbgConfig) throws Exception {
    DebuggerState.enabled = true;
    log.info("Debugger attached major=" + major + ", minor=" + minor + " with description '" + dbgConfig + "'.");
    StatisticsCollectorFactory.getInstance().addStatisticsItem("debugger", "debugger_attached", dbgConfig);
    return DynamicInvoker.class;
  }

  /**
   * Marks the debugger as attached and records the IDE identifier.
   * @param id an IDE identifier
   * @return the class through which the debugger controls further reloading
   */
  public static Object attach(int major, int minor, long id) throws Exception {
    DebuggerState.enabled = true;
    // Example: id 255 is logged as "0xFF". Locale.ENGLISH keeps the upper-casing independent of
    // the default locale.
    String ideIdentifier = "0x" + Long.toHexString(id).toUpperCase(Locale.ENGLISH);
    log.info("Debugger attached major=" + major + ", minor=" + minor + " with IDE identifier '" + ideIdentifier + "'.");
    StatisticsCollectorFactory.getInstance().addStatisticsItem("debugger", "debugger_attached", ideIdentifier);
    return DynamicInvoker.class;
  }

}
