/*
 * Tracks whether a debugger is attached and starts the debugger integration when settings enable
 * it. init registers a reload listener and starts a named thread. It blocks on a StartupLatch
 * until the thread releases it, then adds a shutdown hook. The attach overloads set the shared
 * attached flag, log the event and record a statistic, and each returns the
 * DebuggerIntegrationImpl class. detach clears the flag; only when the flag had been set does it
 * notify the file-system monitor and raise tryReattach. Both flags are volatile, so a write on one
 * thread is visible to reads on other threads.
 */
package com.talnolio.javarebel;

import java.util.Locale;

import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import com.talnolio.javarebel.debugger.DebuggerIntegrationImpl;

public class DebuggerIntegrationFactory {

  private static final Log log = Log.getInstance("Core");

  private static volatile boolean attached = false;
  private static volatile boolean tryReattach = false;

  static {
    // Runs once, when the class is first initialized, before init or any attach call.
    DebuggerIntegrationImpl.init();
  }

  /**
   * Starts the debugger integration thread and waits until it has started, if the debugger integration is enabled.
   */
  public static void init() {
    if (!Settings.isDebuggerEnabled()) {
      return;
    }

    ReloaderFactory.getInstance().addClassReloadListener(new DebuggerReloadListener());

    StartupLatch startupLatch = new StartupLatch(1);
    new DebuggerThread("rebel-debugger-thread", startupLatch).start();
    try {
      // If the wait is interrupted, init stops waiting, restores the interrupt flag and still adds
      // the shutdown hook.
      startupLatch.await();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    // debugger stop hook
    Runtime.getRuntime().addShutdownHook(new DebuggerShutdownHook("rebel-debugger-shutdown-thread"));
  }

  /**
   * tryReattach is cleared first, so a detach with no attach before it leaves tryReattach false.
   * For example, attach then detach gives attached=false and tryReattach=true; a second detach
   * then gives tryReattach=false.
   */
  private static void trap() {
    tryReattach = false;
    if (attached) {
      attached = false;
      log.info("Debugger detached");
      FileSystemMonitorIntegrationFactory.getInstance().debuggerDetached();
      tryReattach = true;
    }
  }

  public static boolean isAttached() {
    return attached;
  }

  public static Object attach(int major, int minor, String debuggerName) throws Exception {
    attached = true;
    log.info("Debugger attached major=" + major + ", minor=" + minor + " with description '" + debuggerName + "'.");
    StatisticsCollectorFactory.getInstance().addStatisticsItem("debugger", "debugger_attached", debuggerName);
    return DebuggerIntegrationImpl.class;
  }

  public static Object attach(int major, int minor, long ideIdentifier) throws Exception {
    attached = true;
    // For example, 255 becomes "0xFF". A negative value prints as 16 unsigned hex digits.
    // Locale.ENGLISH keeps the upper-casing independent of the default locale.
    String str = "0x" + Long.toHexString(ideIdentifier).toUpperCase(Locale.ENGLISH);
    log.info("Debugger attached major=" + major + ", minor=" + minor + " with IDE identifier '" + str + "'.");
    StatisticsCollectorFactory.getInstance().addStatisticsItem("debugger", "debugger_attached", str);
    return DebuggerIntegrationImpl.class;
  }

  static void detach() {
    trap();
  }

  static boolean shouldTryReattach() {
    return tryReattach;
  }

}
