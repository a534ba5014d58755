/*
 * Sets up debugger integration: the static initializer starts DynamicInvoker and the attach
 * notifier, and init starts a dedicated thread, blocks until that thread releases a latch, then
 * registers a shutdown hook. The attach methods set the shared DebuggerState flag and notify
 * listeners; trap clears the flag and marks that a reattach should be tried.
 */
package com.talnolio.javarebel;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;

/**
 * Debugger integration support.
 */
public class DebuggerIntegrationFactory {
  private static final Logger2 log = Logger2.getLogger("Core");

  static {
    DynamicInvoker.init();
    DebuggerAttachNotifier.startNotifier();
  }
  
  public static void init() {
    // When the flag is off, no thread is started and no shutdown hook is registered.
    if (!RebelFlags.isDebuggerIntegration()) return;
    
    // Initialize in our own thread
    CountDownLatch latch = new CountDownLatch(1);
    Thread thread = new DebuggerThread("rebel-debugger-thread", latch);
    thread.start();
    
    try {
      // The caller should not continue until the debugger thread releases the latch.
      latch.await();
    } catch (InterruptedException e) {
      // Restores the interrupt status so callers can still see it; init then carries on and
      // registers the hook.
      Thread.currentThread().interrupt();
    }
    
    Runtime.getRuntime().addShutdownHook(new DebuggerShutdownThread("rebel-debugger-shutdown-thread"));
  }

  static volatile boolean tryReattach = false;

  /**
   * Resets tryReattach first, so it ends true only if a debugger was attached at the moment of
   * this call.
   */
  static void trap() {
    tryReattach = false;
    
    if (DebuggerState.enabled) {
      DebuggerState.enabled = false;
      log.info("Debugger detached");
      FileSystemMonitorIntegrationFactory.getInstance().debuggerDetached();
      
      tryReattach = true;
    }
  }

  public static volatile boolean useRetransformationTrap;
  
  public static void trapRetransformation(String className) {
    log.info("retransformation notification for '{}' using trapRetrasformation", className);
  }
  
  /**
   * @return <code>true</code> if debugger is currently attached
   */
  public static boolean isAttached() {
    return DebuggerState.enabled;
  }

  public static Object attach(int id, int port, String provider) throws Exception {
    DebuggerState.enabled = true;
    DebuggerAttachNotifier.notifyAttached(id, port, provider);
    return DynamicInvoker.class;
  }

  public static Object attach(int id, int port, long provider) throws Exception {
    DebuggerState.enabled = true;
    // The numeric provider is shown as upper-case hex, e.g. 255 becomes "0xFF"; Locale.ENGLISH
    // keeps the case mapping the same on every default locale.
    DebuggerAttachNotifier.notifyAttached(id, port, "0x" + Long.toHexString(provider).toUpperCase(Locale.ENGLISH));
    return DynamicInvoker.class;
  }
}
