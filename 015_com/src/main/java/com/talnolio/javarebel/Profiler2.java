package com.talnolio.javarebel;

import java.net.URL;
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
 * Logs per-thread call paths for a profiled flow. start() and end() bracket the flow. logInvoke
 * and logReturn print each call relative to the stack captured when profiling started.
 */
public final class Profiler2 {

  private static final Logger logger = LoggerFactory.getLogger("Profiler");

  public static final String PROFILER_MONITOR_NAME = "REBEL_PROFILER";
  private static final String PROCESSING_MONITOR_NAME = "REBEL_PROFILER_PROCESSING";

  /**
   * Stack captured by the outermost start() on this thread. createPrefix needs it, and end()
   * clears it only when the outermost flow exits.
   */
  private static final ThreadLocal<Exception> startTrace = new ThreadLocal<Exception>();
  /**
   * An invoke line held back so that logReturn can print it on one line together with its return.
   * It is printed on its own if another invoke, a non-matching return or end() comes first.
   */
  private static final ThreadLocal<String> pendingInvoke = new ThreadLocal<String>();
  /**
   * Synchronized because any thread may record a notify. Each trace is printed at most once, since
   * logging the object removes it.
   */
  private static final Map<Object, Exception> notifyTraces = 
    Collections.synchronizedMap(new WeakIdentityHashMap<Object, Exception>());

  /**
   * Registers the profiling integration processors described by the configured specifications.
   */
  public static void setup() {
    try {
      Integration integration = IntegrationFactory.getInstance();

      String methodP = RebelConfiguration.getProfilerMethodSpec();
      String registerP = RebelConfiguration.getProfilerRegisterSpec();
      String notifyP = RebelConfiguration.getProfilerNotifySpec();
      // Method and register processors are installed only when both specs are set. A null notify
      // spec yields an empty map from parseSpec.
      if (methodP != null && registerP != null) {
        for (Map.Entry<String,Collection<String>> i: parseSpec(methodP).entrySet()) {
          integration.addIntegrationProcessor(i.getKey(), new MethodWrapper(i.getValue()));
        }
        for (Map.Entry<String,Collection<String>> i: parseSpec(registerP).entrySet()) {
          integration.addIntegrationProcessor(i.getKey(), new RegisterInstrumentor(i.getValue()));
        }
        for (Map.Entry<String,Collection<String>> i: parseSpec(notifyP).entrySet()) {
          integration.addIntegrationProcessor(i.getKey(), new NotifyInstrumentor(i.getValue()));
        }
      }
      // Tracking processors are installed even when the specs above are missing.
      for (Map.Entry<String,Collection<String>> i: parseSpec(RebelConfiguration.getProfilerTrackingSpec()).entrySet()) {
        integration.addIntegrationProcessor(i.getKey(), new TrackingInstrumentor(i.getValue()));
      }

      String log = RebelConfiguration.getProfilerLogSpec();
      if (log != null) {
        // Each entry is "methodPattern#fieldPattern", e.g. "a.B.c#x" monitors method "a.B.c" with
        // field pattern "x". Without '#' the field pattern is "*".
        String[] logs = log.split(",");
        for (int i = 0; i < logs.length; i++) {
          logs[i] = logs[i].trim();
          String methodPattern = null, fieldPattern = null;
          if (logs[i].indexOf('#') != -1) {
            methodPattern = logs[i].substring(0, logs[i].indexOf('#'));
            fieldPattern = logs[i].substring(logs[i].indexOf('#') + 1);
          } else {
            methodPattern = logs[i];
            fieldPattern = "*";
          }
          logger.info("monitoring '{}' with pattern '{}'", methodPattern, fieldPattern);
          integration.addIntegrationProcessor(methodPattern, new ProfilingProcessor(fieldPattern));
        }
      }

    } catch (Throwable e) {
      // Failures are logged and swallowed, so setup never throws to its caller.
      logger.errorEcho("Setting up profiling failed with: " + e.getMessage(), e);
    }
  }

  /**
   * Takes in a list of glob patterns with additional options added with #.
   * Returns configuration for each pattern.
   */
  private static Map<String,Collection<String>> parseSpec(String spec) {
    Map<String,Collection<String>> settings = new HashMap<String, Collection<String>>();
    if (spec == null || spec.length() == 0) return settings;
    // Repeated patterns merge their options. For example "a#x#y,b,a#z" gives {a=[x,y,z], b=[]}.
    String[] instructions = spec.split(",");
    for (int i = 0; i < instructions.length; i++) {
      String[] split = instructions[i].split("#");
      Collection<String> opts = settings.get(split[0]);
      if (opts == null) {
        opts = new HashSet<String>();
        settings.put(split[0], opts);
      }
      if (split.length > 1) {
        for (int j = 1; j < split.length; j++) {
          opts.add(split[j]);
        }
      }
    }
    return settings;
  }

  /**
   * Starts tracing where the object was notified from.
   */
  public static void traceNotify(Object object) {
    notifyTraces.put(object, new Exception());
  }

  /**
   * Called to log the arguments passed to methods for profiling purposes.
   */
  public static void logInvoke(Object[] params) {
    // Holding the processing monitor makes isProfiling() false, so calls made while building
    // output are not profiled themselves.
    MonitorUtil.enter(PROCESSING_MONITOR_NAME);
    try {
      StringBuilder sb = createPrefix();
      sb.append(" invoke : ");
      for (int i = 0; i < params.length; i++) {
        // Strings and URLs are printed by value. Every other value goes through
        // MiscUtil.identityToString.
        if (params[i] instanceof String || params[i] instanceof URL) {
          sb.append(params[i]);
        } else {
          sb.append(MiscUtil.identityToString(params[i]));
        }
        if (i < params.length - 1) {
          sb.append(", ");
        }
      }
      // The earlier invoke got no matching return, so it is printed alone before being replaced.
      String invoke = pendingInvoke.get();
      if (invoke != null) {
        // dropped off the return...
        logger.info(invoke);
      }
      pendingInvoke.set(sb.toString());
      for (int i = 0; i < params.length; i++) {
        // remove() ensures a notified parameter's trace is printed only once.
        Exception ex = notifyTraces.remove(params[i]);
        if (ex != null) {
          logger.info("By the way '" + MiscUtil.identityToString(params[i]) + " was notified from", ex);
        }
      }
    } finally {
      MonitorUtil.exit(PROCESSING_MONITOR_NAME);
    }
  }

  /**
   * See logInvoke(Object[]). This one handles the return value.
   */
  public static void logReturn(Object ret) {
    MonitorUtil.enter(PROCESSING_MONITOR_NAME);
    try {
      StringBuilder sb = createPrefix();
      String invoke = pendingInvoke.get();
      if (invoke != null) {
        // Rebuilds the invoke prefix with the last frame's line set to -1. For example "->bar(:20)
        // invoke " becomes "->bar(:-1) invoke ". A pending invoke with that prefix belongs to this
        // return.
        StringBuilder matchLine = new StringBuilder(sb);
        matchLine.append(" invoke ");
        matchLine.replace(matchLine.lastIndexOf(":"), matchLine.lastIndexOf(")"), ":-1");
        if (invoke.startsWith(matchLine.toString())) {
          // Merged result: "<prefix> invoke : a, b returned : r".
          sb.append(invoke.substring(matchLine.length() - " invoke ".length()));
        } else {
          // dropped off
          logger.info(invoke);
        }
        // Cleared on both branches so the invoke is never printed twice.
        pendingInvoke.set(null);
      }
      sb.append(" returned : ");
      if (ret instanceof String || ret instanceof URL) {
        sb.append(ret);
      } else {
        sb.append(MiscUtil.identityToString(ret));
      }
      logger.info(sb.toString());
      Exception ex = notifyTraces.remove(ret);
      if (ex != null) {
        logger.info("By the way '" + MiscUtil.identityToString(ret) + " was notified from", ex);
      }
    } finally {
      MonitorUtil.exit(PROCESSING_MONITOR_NAME);
    }
  }

  /**
   * Creates and returns a log prefix from the current call stack below the point where profiling started.
   * Class names in the same package as the previous frame are shortened, file names are only reported
   * when they change, and frames of methods containing __jr_profile__ or of this class are skipped.
   */
  private static StringBuilder createPrefix() {
    // Requires a trace recorded by start() on this thread.
    Exception first = startTrace.get();
    Exception current = new Exception();

    StackTraceElement[] eFrames = first.getStackTrace();
    StackTraceElement[] cFrames = current.getStackTrace();
    int i = 1;
    // Compares both traces from the outermost frame inward. After the decrement, i is the number
    // of shared outer frames, e.g. 5 if the first mismatch is the 6th frame.
    for (; i < cFrames.length; i++) {
      // look for the common root shared with the start trace
      if (eFrames[eFrames.length - i] != null && !eFrames[eFrames.length - i].equals(
        cFrames[cFrames.length - i])) break;
    }
    i--;

    StringBuilder sb = new StringBuilder();
    // when walking the current trace, we always report only changes. this way
    // the logs should be a lot more readable
    StackTraceElement previousTrace = eFrames[0];
    // Walks from the innermost shared frame toward the caller, outermost first. Index 0 is this
    // method and is never printed.
    for (int j = cFrames.length - i; j > 0; j--) {
      if (cFrames[j] != null && 
        cFrames[j].getMethodName().indexOf("__jr_profile__") == -1 &&
        !cFrames[j].getClassName().equals(Profiler2.class.getName())) {
        sb.append("->");
        if (!cFrames[j].getClassName().equals(previousTrace.getClassName())) {
          // in both traces use the package as the delimiter
          int currLast = cFrames[j].getClassName().lastIndexOf('.');
          int prevLast = previousTrace.getClassName().lastIndexOf('.');
          // Same package as the previous frame: only the simple name is printed, e.g. "a.b.C"
          // after "a.b.D" prints "C".
          if (currLast == prevLast && cFrames[j].getClassName().startsWith(
            previousTrace.getClassName().substring(0, prevLast))) {
            sb.append(cFrames[j].getClassName().substring(currLast + 1));
          } else {
            sb.append(cFrames[j].getClassName());
          }
          sb.append(".");
        }
        sb.append(cFrames[j].getMethodName()).append("(");
        // The file is shown only when it changes, giving "m(:42)" for frames in the same file.
        if (cFrames[j].getFileName() != null && !cFrames[j].getFileName().equals(
          previousTrace.getFileName())) {
          sb.append(cFrames[j].getFileName());
        }
        sb.append(":").append(cFrames[j].getLineNumber()).append(")");
        previousTrace = cFrames[j];
      }
    }
    return sb;
  }

  /**
   * Marks the start of a profiled flow. Records and logs the start trace
   * when not already profiling.
   */
  public static void start() {
    // Only the outermost start() outside output processing records and logs a trace. Nested calls
    // only deepen the monitor.
    if (!MonitorUtil.isActive(PROFILER_MONITOR_NAME) && 
      !MonitorUtil.isActive(PROCESSING_MONITOR_NAME)) {
      Exception ex = new Exception();
      startTrace.set(ex);
      logger.info("Starting profiling in", ex);
    }
    // Entered on every call, so each start() needs a matching end().
    MonitorUtil.enter(PROFILER_MONITOR_NAME);
  }

  /**
   * End flow.
   */
  public static void end() {
    String invoke = pendingInvoke.get();
    if (invoke != null) {
      logger.info(invoke);
      pendingInvoke.set(null);
    }
    MonitorUtil.exit(PROFILER_MONITOR_NAME);
    // The trace is dropped only when the outermost flow ends.
    if (!MonitorUtil.isActive(PROFILER_MONITOR_NAME) && 
      !MonitorUtil.isActive(PROCESSING_MONITOR_NAME)) {
      // reset trace
      startTrace.set(null);
    }
  }

  /**
   * Tells whether profiling is active and no profiler output is currently being processed.
   */
  public static boolean isProfiling() {
    return MonitorUtil.isActive(PROFILER_MONITOR_NAME) && 
      !MonitorUtil.isActive(PROCESSING_MONITOR_NAME);
  }
}
