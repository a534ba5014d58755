/*
 * Measures nested timed scopes per thread and accumulates them into one shared tree of
 * MethodProfile nodes, which is reported periodically, at exit and to registered listeners,
 * alongside optional dumps of all thread stacks. Each thread keeps a stack of its open scopes:
 * starting a timer looks up or creates the named child of the current scope and pushes it, and
 * stop adds the elapsed time and pops it. Configuration flags are read once at class load, and the
 * second static block decides whether the root profile exists and whether the logger thread and
 * exit hook start. Timers on one thread must be stopped in the reverse order they were started,
 * since stop always removes the top scope.
 */
package com.talnolio.javarebel;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Time profiler to find actial bottlenecks.
 */
public class PerfTimer implements StopWatch {

  private static final RebelLogger log = RebelLogger.getInstance("Core-Perf");

  // runs before the properties below are read
  static {
    RebelEnvironment.initialize();
  }

  /**
   * Thread local scope stack.
   */
  private static final ThreadLocal profileStack = new ThreadLocal();

  private static final boolean perfLogEnabled = ConfigProperties.getBoolean("rebel.log.perf",
      false);

  private static final boolean perfLogOnExit = ConfigProperties.getBoolean(
      "rebel.log.perf_on_exit", false);

  private static final boolean testHacks = ConfigProperties.getBoolean(
      "rebel.enable_test_hacks", false);

  /**
   * The property is given in seconds and converted to milliseconds here; 0 turns the periodic
   * stack dump off.
   */
  private static final long stackDumpThresholdMs = ConfigProperties.getLong(
      "rebel.log.dump_stack_traces", 0) * 1000;

  /**
   * Perf profiling is enabled on 5.0 when perf logging is enabled with property.
   */
  private static final boolean enabled = EnvironmentUtil.hasJava5()
      && (perfLogEnabled || perfLogOnExit
      );

  /**
   * Set when the instance is created, before the constructor body runs, so the child lookup in the
   * constructor is included in the measured time; -1 marks a stopped timer.
   */
  private long startTime = System.nanoTime();

  private MethodProfile profile;

  /**
   * Start of the measured run; logReport sets the root's total to the time elapsed since this
   * value.
   */
  private static long startNanos = 0;

  /**
   * Null unless the static initializer switched on profiling or stack dumps; getCurrentProfile
   * returns it when a thread has no open scope.
   */
  private static MethodProfile rootProfile;

  /**
   * Initialized at class load, so the first stack dump cannot happen until one threshold period
   * after that.
   */
  private static volatile long lastDumpMillis = System.currentTimeMillis();

  private static Method dumpThreadsMethod;

  /**
   * Gets current profile from the scope stack.
   *
   * @return The reference to current profile.
   */
  private static MethodProfile getCurrentProfile() {
    // A missing or empty stack means the thread is outside any timed scope, so new timers attach
    // to the root.
    LinkedList list = (LinkedList) profileStack.get();
    if (list == null || list.size() == 0) {
      return rootProfile;
    }
    return (MethodProfile) list.getFirst();
  }

  /**
   * Push a profile reference onto the scope stack.
   */
  private static void pushProfile(MethodProfile profile) {
    LinkedList list = (LinkedList) profileStack.get();
    if (list == null) {
      list = new LinkedList();
      profileStack.set(list);
    }
    // The head of the list is always the innermost open scope.
    list.addFirst(profile);
  }

  /**
   * Pop a profile reference off the scope stack.
   */
  private static void popProfile(MethodProfile profile) {
    LinkedList list = (LinkedList) profileStack.get();
    if (list == null) {
      list = new LinkedList();
      profileStack.set(list);
    }
    // The argument is not consulted: the head is removed, and an empty stack is left as it is.
    if (list.size() > 0) {
      list.removeFirst();
    }
  }

  /*
   * Static initializer.
   */
  static {
    // This block runs after the static fields declared above it, so the flags are already read;
    // the root profile exists whenever any feature needs it, even though timers themselves are
    // handed out only when enabled is true.
    if (EnvironmentUtil.hasJava5() && (perfLogEnabled || perfLogOnExit || stackDumpThresholdMs > 0 || testHacks)) {
      rootProfile = new MethodProfile("/");
      startNanos = System.nanoTime();
      // The logger thread serves periodic reports, stack dumps and the test-hack idle check; the
      // on-exit report alone needs only the shutdown hook.
      if (perfLogEnabled || stackDumpThresholdMs > 0 || testHacks) {
        startLogger();
      }
      if (perfLogOnExit) {
        registerShutdownHook();
      }
      // lookupDumpMethod reads rootProfile, so it has to run after rootProfile is assigned above.
      dumpThreadsMethod = lookupDumpMethod();
    } else {
      rootProfile = null;
      startNanos = 0;
      dumpThreadsMethod = null;
    }
  }

  private static void startLogger() {
    Thread thread = new PerformanceLoggerThread();
    thread.setName("Performance logger");
    // Daemon, so the endless logging loop does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  private static Method lookupDumpMethod() {
    if (rootProfile != null && (stackDumpThresholdMs > 0 || testHacks)) {
      try {
        // dumpAllThreads(boolean, boolean) is looked up reflectively on the MXBean's runtime
        // class; if that fails, null is returned and dumpStacks falls back to
        // Thread.getAllStackTraces.
        Method method = ManagementFactory.getThreadMXBean().getClass().getMethod(
            "dumpAllThreads", new Class[]{boolean.class, boolean.class});
        method.setAccessible(true);
        log.info("Dumping threads with MBean");
        return method;
      } catch (Throwable t) {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Register shutdown hook to dump statistics.
   */
  private static void registerShutdownHook() {
    Thread shutdown = new ShutdownDumpThread();
    Runtime.getRuntime().addShutdownHook(shutdown);
  }

  private static void dumpStacks() {
    // With a threshold of 30000 ms and a last dump at time T, any call up to and including T+30000
    // returns at once.
    if (lastDumpMillis + stackDumpThresholdMs >= System.currentTimeMillis()) {
      return;
    }

    try {
      // the security manager stays disabled while the stacks are dumped
      IntegrationFactory.getInstance().disableSecurityManager();

      // Stamped before collecting so the log line below can report how long the dump took.
      lastDumpMillis = System.currentTimeMillis();

      if (dumpThreadsMethod != null) {
        // The two TRUE arguments request locked monitors and locked synchronizers, which
        // logThreadInfos prints.
        ThreadInfo[] arrThreadInfo = (ThreadInfo[]) dumpThreadsMethod.invoke(ManagementFactory.getThreadMXBean(), new Object[]{Boolean.TRUE, Boolean.TRUE});
        log.info("Info collected in " + (System.currentTimeMillis() - lastDumpMillis) + "ms, about " + arrThreadInfo.length + " stacks");
        // Lock details are printed only in the Java 6 branch; otherwise each thread is logged as
        // its name and plain frames.
        if (EnvironmentUtil.hasJava6()) {
          logThreadInfos(arrThreadInfo);
        } else {
          for (int i = 0; i < arrThreadInfo.length; ++i) {
            ThreadInfo ti = arrThreadInfo[i];
            if (ti != null) {
              StackTraceElement[] stackTrace = ti.getStackTrace();
              log.info("$Thread: " + ti.getThreadName());
              for (int j = 0; j < stackTrace.length; j++) {
                log.info("$\tat " + stackTrace[j]);
              }
            }
          }
        }
      } else {
        Iterator i = Thread.getAllStackTraces().entrySet().iterator();
        for (; i.hasNext(); ) {
          Map.Entry entry = (Map.Entry) i.next();
          Thread t = (Thread) entry.getKey();
          StackTraceElement[] elem = (StackTraceElement[]) entry.getValue();
          log.info("$Thread: " + t.getName());
          for (int j = 0; j < elem.length; j++) {
            log.info("$\tat " + elem[j]);
          }
        }
      }

      // Pushing LogWriter.lastEventTime forward resets the logger thread's 50-second idle check,
      // so one idle spell triggers one dump rather than one every cycle.
      if (PerfTimer.isTestHacks()) {
        LogWriter.lastEventTime = System.currentTimeMillis();
      }
    } catch (Exception ex) {
      log.info("Problem on stack dumping: " + ex.getMessage(), ex);
    } finally {
      // Runs on every exit from the try block, including exceptions, so the security manager is
      // enabled again whenever the block was entered.
      IntegrationFactory.getInstance().enableSecurityManager();
    }
  }

  private static void logThreadInfos(ThreadInfo[] arrThreadInfo) {
    for (int i = 0; i < arrThreadInfo.length; ++i) {
      ThreadInfo ti = arrThreadInfo[i];
      // Produces a header such as $Thread: "main" Id=1 WAITING on a lock owned by "worker" Id=7,
      // prefixed with "$" like the frame lines.
      StringBuilder sb = new StringBuilder("$Thread: \"" + ti.getThreadName() + "\"" +
          " Id=" + ti.getThreadId() + " " +
          ti.getThreadState());
      if (ti.getLockName() != null) {
        sb.append(" on " + ti.getLockName());
      }
      if (ti.getLockOwnerName() != null) {
        sb.append(" owned by \"" + ti.getLockOwnerName() +
            "\" Id=" + ti.getLockOwnerId());
      }
      if (ti.isSuspended()) {
        sb.append(" (suspended)");
      }
      if (ti.isInNative()) {
        sb.append(" (in native)");
      }
      log.info(sb.toString());
      for (int j = 0; j < ti.getStackTrace().length; j++) {
        StackTraceElement ste = ti.getStackTrace()[j];
        final StringBuilder tmp = new StringBuilder();
        tmp.append("$\tat " + ste);
        // Only the top frame is annotated with the lock the thread is blocked or waiting on; other
        // thread states add nothing.
        if (j == 0 && ti.getLockInfo() != null) {
          Thread.State ts = ti.getThreadState();
          switch (ts) {
            case BLOCKED:
              tmp.append(" - blocked on " + ti.getLockInfo());
              break;
            case WAITING:
              tmp.append(" - waiting on " + ti.getLockInfo());
              break;
            case TIMED_WAITING:
              tmp.append(" - waiting on " + ti.getLockInfo());
              break;
            default:
          }
        }

        // Each locked monitor is printed beside the frame whose depth matches the depth where it
        // was locked.
        for (MonitorInfo mi : ti.getLockedMonitors()) {
          if (mi.getLockedStackDepth() == j) {
            tmp.append(" - locked " + mi);
          }
        }

        log.info(tmp.toString());
      }

      LockInfo[] locks = ti.getLockedSynchronizers();
      if (locks.length > 0) {
        log.info("Number of locked synchronizers = " + locks.length);
        for (LockInfo li : locks) {
          log.info("\t- " + li);
        }
      }
    }
  }

  /**
   * Utility to collect and dump out the profiles.
   */
  private static void logReport() {
    // The root is never timed by a PerfTimer, so its total is set here to the time since profiling
    // started; its flat entry is that total minus the totals of the top-level scopes.
    rootProfile.totalTime = System.nanoTime() - startNanos;
    log.info("===========================================================");

    log.info("=======================  Methods  =========================");
    log.info(rootProfile.report(0));
    log.info("====================  Methods (flat) ======================");
    log.info(rootProfile.flatReport());

    notifyListeners();

    log.info("===========================================================");
  }

  /**
   * Example: cur 6 gives "|  +--" and cur 3 gives "+--", so each further level of 3 adds a "|  "
   * column before the branch; cur 0 gives an empty string.
   */
  private static String buildRuler(int cur) {
    char[] ruler = new char[cur];
    for (int i = 0; i < ruler.length; i++) {
      if (i <= cur - 4) {
        ruler[i] = (i % 3 == 0) ? '|' : ' ';
      } else if (i <= cur - 3) {
        ruler[i] = '+';
      } else {
        ruler[i] = '-';
      }
    }
    return new String(ruler);
  }

  private PerfTimer(MethodProfile parent, String name) {
    // Children are keyed by name, so repeated starts of the same scope under the same parent share
    // one node and accumulate into it.
    profile = (MethodProfile) MethodProfile.childrenOf(parent).get(name);
    if (profile == null) {
      profile = new MethodProfile(name);
      MethodProfile.childrenOf(parent).put(name, profile);
    }
    pushProfile(profile);
  }

  public void stop() {
    // A second stop, or any stop on the shared STOPPED timer, does nothing.
    if (startTime == -1) {
      /*
       * Already stopped there.
       */
      return;
    }
    profile.invocations++;
    profile.totalTime += System.nanoTime() - startTime;
    startTime = -1;
    popProfile(profile);
  }

  /**
   * Create and return a new {@link PerfTimer} for the specified timer scope.
   *
   * @param name The name of the timer scope.
   * @return new StopWatch instance for the specified scope.
   */
  public static PerfTimer createStopWatch(String name) {
    // Null while disabled, so direct callers must check for it; any failure while creating the
    // timer is printed and also yields null.
    if (!enabled) {
      return null;
    }

    try {
      return new PerfTimer(getCurrentProfile(), name);
    } catch (Throwable t) {
      t.printStackTrace();
      return null;
    }
  }

  /**
   * Like {@link #createStopWatch(String)}, but never null: while profiling is off it returns a
   * timer that is already stopped, so callers may stop it unconditionally.
   */
  public static PerfTimer start(String name) {
    PerfTimer timer = createStopWatch(name);
    return timer != null ? timer : STOPPED;
  }

  /**
   * One shared instance whose startTime is already -1, so stop returns immediately and nothing was
   * ever pushed for it.
   */
  private static final PerfTimer STOPPED = new PerfTimer();

  /**
   * Used only for STOPPED: the field initializer still runs, then startTime is overwritten with -1
   * and profile stays null.
   */
  private PerfTimer() {
    startTime = -1;
  }

  private static ProfileReporter listeners[] = new ProfileReporter[0];

  /**
   * Replaces the array with a copy one slot longer holding the new listener last, so listeners are
   * notified in the order they were added.
   */
  public static synchronized void addListener(ProfileReporter listener) {
    ProfileReporter list[] = new ProfileReporter[listeners.length + 1];
    System.arraycopy(listeners, 0, list, 0, listeners.length);
    list[listeners.length] = listener;
    listeners = list;
  }

  private static void notifyListeners() {
    // A listener that throws skips the remaining listeners and the report's closing line, since
    // the exception leaves logReport.
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].report();
    }
  }

  static boolean isPerfLogEnabled() {
    return perfLogEnabled;
  }

  static void runReport() {
    logReport();
  }

  static long getStackDumpThresholdMs() {
    return stackDumpThresholdMs;
  }

  static void runStackDump() {
    dumpStacks();
  }

  static boolean isTestHacks() {
    return testHacks;
  }

  static String indent(int cur) {
    return buildRuler(cur);
  }

}
