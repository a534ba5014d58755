/*
 * Registers class processors from the profiler configuration strings and provides static hooks
 * that log call chains per thread. installIntegrations parses each configured mapping into
 * class-to-pattern sets and registers one processor per class with the Integration. startProfiling
 * stores a start stack trace for the thread and enters PROFILER_MONITOR. logInvoke and logReturn
 * run inside PROCESSING_MONITOR and print the call path relative to that trace. A per-thread
 * pending line lets an invocation and its return merge into one log line, and stopProfiling
 * flushes any leftover line.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * The default profiler implementation.
 */
public final class ProfilerHooks {
  private static final Logger logger = LoggerFactory.getLogger("Profiler");

  /**
   * While profiling is on this monitor is active; startProfiling captures a new trace only when it
   * is inactive.
   */
  public static final String PROFILER_MONITOR = "REBEL_PROFILER";
  /**
   * Entered for the duration of each logging hook, so isProfiling reports false while a hook runs.
   */
  private static final String PROCESSING_MONITOR = "REBEL_PROFILER_PROCESSING";
  /**
   * The stack captured at the outermost startProfiling. buildCallChain needs it to be set, and it
   * is cleared once neither monitor is active after stopProfiling.
   */
  private static final ThreadLocal<Exception> pendingStartTrace = new ThreadLocal<Exception>();
  /**
   * The last invocation line not yet printed, held back so logReturn can append the return value
   * to it.
   */
  private static final ThreadLocal<String> pendingInvokeLog = new ThreadLocal<String>();
  /**
   * Synchronized because hooks on any thread use it. Each stored origin is reported at most once,
   * since lookups remove it.
   */
  private static final Map<Object, Exception> notifiedOrigins = Collections.synchronizedMap(new WeakIdentityHashMap<Object, Exception>());

  /**
   * The root, trace and notify processors are registered only when both roots and trace are
   * configured. Perf, invocation and stripe specs are registered independently. Any Throwable is
   * logged and skips whatever registrations remain.
   */
  public static void installIntegrations() {
    try {
      Integration integration = IntegrationFactory.getInstance();
      String roots = PluginConfig.getProfilerRoots();
      String traceParams = PluginConfig.getProfilerTrace();
      String traceNotify = PluginConfig.getProfilerTraceNotify();

      if (roots != null && traceParams != null) {
        Map<String, Collection<String>> roottePoints = parseMapping(roots);
        for (Map.Entry<String, Collection<String>> e : roottePoints.entrySet()) {
          integration.addIntegrationProcessor(e.getKey(), new ProfileWrapperProcessor(e.getValue()));
        }

        Map<String, Collection<String>> traceParamsPoints = parseMapping(traceParams);
        for (Map.Entry<String, Collection<String>> e : traceParamsPoints.entrySet()) {
          integration.addIntegrationProcessor(e.getKey(), new ParamRegisterProcessor(e.getValue()));
        }

        Map<String, Collection<String>> traceNotifyPoints = parseMapping(traceNotify);
        for (Map.Entry<String, Collection<String>> e : traceNotifyPoints.entrySet()) {
          integration.addIntegrationProcessor(e.getKey(), new NotifyEntryProcessor(e.getValue()));
        }
      }

      Map<String, Collection<String>> perfLogPoints = parseMapping(PluginConfig.getProfilerPerf());
      for (Map.Entry<String, Collection<String>> e : perfLogPoints.entrySet()) {
        integration.addIntegrationProcessor(e.getKey(), new StopWatchInstrumenter(e.getValue()));
      }

      // Comma-separated entries of the form "class#pattern:extra:...". For example, "a.B#run:x:y"
      // registers a.B with pattern "run" and extras {"x","y"}; without "#" the pattern is "*".
      String inv = PluginConfig.getProfilerInvocation();

      if (inv != null) {
        String[] parts = inv.split(",");

        for (int i = 0; i < parts.length; i++) {
          parts[i] = parts[i].trim();

          String[] nameAndMask = parts[i].split(":");
          String[] nameAndPattern = nameAndMask[0].split("#");
          String name = nameAndPattern[0];
          String pattern = nameAndPattern.length > 1 ? nameAndPattern[1] : "*";
          String[] rest = Arrays.copyOfRange(nameAndMask, 1, nameAndMask.length);
          logger.info("monitoring '{}' with pattern '{}'", name, pattern);
          integration.addIntegrationProcessor(name, new ProfilingProcessor(pattern, rest));
        }
      }

      // Entries are "class#pattern". The whole pattern, colon part included, is passed on, and the
      // text after the first colon is the second argument: "a.B#m:cb" gives pattern "m:cb" and
      // "cb".
      String stub = PluginConfig.getProfilerStripe();

      if (stub != null) {
        String[] parts = stub.split(",");

        for (int i = 0; i < parts.length; i++) {
          parts[i] = parts[i].trim();

          String[] nameAndMask = parts[i].split("#");
          String name = nameAndMask[0];
          String pattern = nameAndMask.length > 1 ? nameAndMask[1] : "*";
          logger.info("stripping '{}' with pattern '{}'", name, pattern);
          String[] cb = pattern.split(":");
          integration.addIntegrationProcessor(name, new StubBodyProcessor(pattern, cb.length > 1 ? cb[1] : null));
        }
      }
    } catch (Throwable t) {
      logger.errorEcho("Setting up profiling failed with: " + t.getMessage(), t);
    }
  }

  /**
   * Splits on commas, then on "#"; repeated class names merge into one set. For example,
   * "a#x#y,a#z,b" gives {a: {x, y, z}, b: {}}. Null or empty input gives an empty map.
   */
  private static Map<String, Collection<String>> parseMapping(String raw) {
    Map<String, Collection<String>> rootsMap = new HashMap<String, Collection<String>>();

    if (raw == null || raw.length() == 0) {
      return rootsMap;
    }

    String[] groups = raw.split(",");

    for (int i = 0; i < groups.length; i++) {
      String[] parts = groups[i].split("#");
      Collection<String> spec = rootsMap.get(parts[0]);

      if (spec == null) {
        spec = new HashSet<String>();
        rootsMap.put(parts[0], spec);
      }

      if (parts.length > 1) {
        for (int j = 1; j < parts.length; j++) {
          spec.add(parts[j]);
        }
      }
    }

    return rootsMap;
  }

  public static void recordOrigin(Object listener) {
    // A new Exception records the current stack; recording the same object again replaces the
    // earlier trace.
    notifiedOrigins.put(listener, new Exception());
  }

  /**
   * Log the invocation.
   *  @param args the invocation parameters.
   */
  public static void logInvoke(Object[] args) {
    // Strings and URLs are printed as they are, other arguments by identity string. Any earlier
    // pending line is printed first, and this one is held as pending so a following logReturn can
    // merge with it.
    MonitorUtil.enter(PROCESSING_MONITOR);

    try {
      StringBuilder log = buildCallChain();

      log.append(" invoke : ");

      for (int i = 0; i < args.length; i++) {
        if (args[i] instanceof String || args[i] instanceof URL) {
          log.append(args[i]);
        } else {
          log.append(MiscUtil.identityToString(args[i]));
        }

        if (i < args.length - 1) {
          log.append(", ");
        }
      }

      String pending = pendingInvokeLog.get();

      if (pending != null) {
        logger.info(pending);
      }

      pendingInvokeLog.set(log.toString());

      // Reports and removes any origin trace recorded for an argument object.
      for (int i = 0; i < args.length; i++) {
        Exception notify = notifiedOrigins.remove(args[i]);

        if (notify != null) {
          logger.info("By the way '" + MiscUtil.identityToString(args[i]) + " was notified from", notify);
        }
      }
    } finally {
      MonitorUtil.exit(PROCESSING_MONITOR);
    }
  }

  /**
   * Log the return value.
   *  @param value the return value, can be null.
   */
  public static void logReturn(Object value) {
    // Merges the pending invocation when its chain matches this one with the last line number
    // replaced by -1, and otherwise prints it separately. For example, with chain
    // "->A.m(A.java:10)", a pending "->A.m(A.java:-1) invoke : x" yields "->A.m(A.java:10) invoke
    // : x returned : v".
    MonitorUtil.enter(PROCESSING_MONITOR);

    try {
      StringBuilder log = buildCallChain();
      String pending = pendingInvokeLog.get();

      if (pending != null) {
        StringBuilder pendingPageDef = new StringBuilder(log);
        pendingPageDef.append(" invoke ");
        int leftLineNo = pendingPageDef.lastIndexOf(":");
        int rightLineNo = pendingPageDef.lastIndexOf(")");
        // Replaces the span from the last ':' up to the last ')', i.e. the line number, with ":-1"
        // to form the prefix being matched.
        pendingPageDef.replace(leftLineNo, rightLineNo, ":-1");

        if (pending.startsWith(pendingPageDef.toString())) {
          log.append(pending.substring(pendingPageDef.length() - " invoke ".length()));
        } else {
          logger.info(pending);
        }

        pendingInvokeLog.set(null);
      }

      log.append(" returned : ");

      if (value instanceof String || value instanceof URL) {
        log.append(value);
      } else {
        log.append(MiscUtil.identityToString(value));
      }

      logger.info(log.toString());
      Exception notify = notifiedOrigins.remove(value);

      if (notify != null) {
        logger.info("By the way '" + MiscUtil.identityToString(value) + " was notified from", notify);
      }
    } finally {
      MonitorUtil.exit(PROCESSING_MONITOR);
    }
  }

  /**
   * Counts the outermost frames the start stack and the current stack share, with null start
   * frames counted as matches. It then walks the current stack from the innermost shared frame
   * down to index 1, leaving out index 0, the frame of this method.
   */
  private static StringBuilder buildCallChain() {
    Exception startTrace = pendingStartTrace.get();
    Exception target = new Exception();
    StackTraceElement[] startStack = startTrace.getStackTrace();
    StackTraceElement[] targetStack = target.getStackTrace();
    int offset = 1;
    int maxLength = targetStack.length;

    while (offset < maxLength && (
      startStack[startStack.length - offset] == null ||
      startStack[startStack.length - offset].equals(targetStack[targetStack.length - offset]))) {
      offset++;
    }

    // The loop stops one past the last matching offset, so stepping back makes the walk begin at
    // the innermost frame both stacks share.
    offset--;
    StringBuilder log = new StringBuilder();
    StackTraceElement prev = startStack[0];
    int targetLength = targetStack.length - offset;

    for (int i = targetLength; i > 0; i--) {
      // Null frames, frames whose method name contains __jr_profile__, and this class's own frames
      // are left out of the chain.
      if (targetStack[i] == null ||
          targetStack[i].getMethodName().indexOf("__jr_profile__") != -1 ||
          targetStack[i].getClassName().equals(ProfilerHooks.class.getName())) {
        continue;
      }

      log.append("->");

      // A class that repeats the previous frame's class is not written again. One in the same
      // package as the previous class is shortened: after com.x.A, com.x.B is written as "B".
      if (!targetStack[i].getClassName().equals(prev.getClassName())) {
        int dotLoc = targetStack[i].getClassName().lastIndexOf('.');
        int pDotLoc = prev.getClassName().lastIndexOf('.');

        if ((dotLoc == pDotLoc) && targetStack[i].getClassName().startsWith(prev.getClassName().substring(0, pDotLoc))) {
          log.append(targetStack[i].getClassName().substring(dotLoc + 1));
        } else {
          log.append(targetStack[i].getClassName());
        }

        log.append(".");
      }

      log.append(targetStack[i].getMethodName()).append("(");

      // The file name is printed only when it changes from the previous frame, so each step stays
      // short, as in "->A.m(A.java:5)->n(:7)".
      if (targetStack[i].getFileName() != null && !targetStack[i].getFileName().equals(prev.getFileName())) {
        log.append(targetStack[i].getFileName());
      }

      log.append(":").append(targetStack[i].getLineNumber()).append(")");
      prev = targetStack[i];
    }

    return log;
  }

  /**
   * Starts profiler. All subsequent calls (until {@link #stopProfiling() stop} is called)
   * are instrumented.
   */
  public static void startProfiling() {
    // Only the outermost start captures a trace; a nested start keeps the existing trace and just
    // enters the monitor again.
    if (!MonitorUtil.isActive(PROFILER_MONITOR) && !MonitorUtil.isActive(PROCESSING_MONITOR)) {
      Exception trace = new Exception();
      pendingStartTrace.set(trace);
      logger.info("Starting profiling in", trace);
    }

    MonitorUtil.enter(PROFILER_MONITOR);
  }

  /**
   * Stops profiling and deactivates instrumentation.
   */
  public static void stopProfiling() {
    // Prints any invocation still waiting for its return before leaving the monitor.
    String pending = pendingInvokeLog.get();

    if (pending != null) {
      logger.info(pending);
      pendingInvokeLog.set(null);
    }

    MonitorUtil.exit(PROFILER_MONITOR);

    // The trace is cleared only when no monitor is still active, so an inner stop keeps the outer
    // start's trace.
    if (!MonitorUtil.isActive(PROFILER_MONITOR) && !MonitorUtil.isActive(PROCESSING_MONITOR)) {
      pendingStartTrace.set(null);
    }
  }

  public static boolean isProfiling() {
    return MonitorUtil.isActive(PROFILER_MONITOR) && !MonitorUtil.isActive(PROCESSING_MONITOR);
  }
}
