/*
 * Edits a forked JVM's argument list in place, adding -noverify and a -javaagent option for
 * AgentUtil's jar path when they are missing. It then copies the parent's rebel.log and
 * rebel.log.file system properties into the list. Every addition goes in at index 1, so each new
 * argument lands ahead of earlier additions. Any failure is logged and the list is left as far as
 * it got.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JavaForkUtil {

  private static final Logger log = LoggerFactory.getInstance();

  /**
   * Example: [java, Main] becomes [java, -noverify, Main], then [java, -javaagent:..., -noverify,
   * Main].
   */
  private static final int NEW_ARG_INDEX = 1;

  private static final String NO_VERIFY = "-noverify";
  private static final String JAVA_AGENT = "-javaagent:" + AgentUtil.getRebelJarPath();
  private static final String NATIVE_AGENT32_FILE = AgentUtil.getNativeLibName(false);
  private static final String NATIVE_AGENT64_FILE = AgentUtil.getNativeLibName(true);

  private static final String REBEL_LOG = "rebel.log";
  private static final String REBEL_LOG_PREFIX = "-D" + REBEL_LOG + "=";

  private static final String REBEL_LOG_FILE = "rebel.log.file";
  private static final String REBEL_LOG_FILE_PREFIX = "-D" + REBEL_LOG_FILE + "=";
  private static final String REBEL_LOG_FILE_SUFFIX = "-fork";

  public static void processArguments(List<String> args) {
    try {
      // Snapshot taken before any insert; lookups need an exact whole-argument match.
      Set<String> existingArgs = new HashSet<String>(args);
      boolean isAppendNativeAgent = false;
      for (String arg : args) {
        // An -agentpath naming either native library suppresses the -javaagent insertion; null
        // library names are skipped.
        if (arg.startsWith("-agentpath:") &&
            ((NATIVE_AGENT32_FILE != null && arg.indexOf(NATIVE_AGENT32_FILE) != -1)
             || (NATIVE_AGENT64_FILE != null && (arg.indexOf(NATIVE_AGENT64_FILE)) != -1))) {
          isAppendNativeAgent = true;
        }
      }
      if (!existingArgs.contains(NO_VERIFY)) {
        args.add(NEW_ARG_INDEX, NO_VERIFY);
      }
      if (!existingArgs.contains(JAVA_AGENT) && !isAppendNativeAgent) {
        args.add(NEW_ARG_INDEX, JAVA_AGENT);
      }

      processRebelLogValue(args);
      processRebelLogFile(args);

      if (log.isEnabled()) {
        log.log("Forked JVM arguments: " + args);
      }
    } catch (Throwable e) {
      log.errorEcho("Failed to process arguments of the forked JVM", e);
    }
  }

  /**
   * Pass over the <code>rebel.log</code> value to the forked JVM.
   */
  private static void processRebelLogValue(List<String> args) {
    String rebelLogValue = System.getProperty(REBEL_LOG);

    if (rebelLogValue == null) {
      return;
    }

    // An existing -Drebel.log= argument is kept whatever its value.
    for (String arg : args) {
      if (arg.startsWith(REBEL_LOG_PREFIX)) {
        return; // already forked preferences, nothing to do
      }
    }

    args.add(NEW_ARG_INDEX, REBEL_LOG_PREFIX + rebelLogValue);
  }

  /**
   * Pass over the <code>rebel.log.file</code> value to the forked JVM.
   */
  private static void processRebelLogFile(List<String> args) {
    String rebelLogFileValue = System.getProperty(REBEL_LOG_FILE);

    if (rebelLogFileValue == null) {
      return;
    }

    String forkedRebelLogFile = "-D" + REBEL_LOG_FILE + "=" + getRebelLogFileForked(rebelLogFileValue);

    // Only the first -Drebel.log.file= argument is examined. It is rewritten only when it equals
    // the parent's own value, so the fork writes to a separate file; any other value is left
    // untouched.
    for (ListIterator<String> iter = args.listIterator(); iter.hasNext();) {
      String arg = iter.next();
      if (arg.startsWith(REBEL_LOG_FILE_PREFIX)) {
        if (rebelLogFileValue.equals(arg.substring(REBEL_LOG_FILE_PREFIX.length()))) {
          iter.set(forkedRebelLogFile); // replace
        }
        return;
      }
    }

    args.add(NEW_ARG_INDEX, forkedRebelLogFile); // rebel.log.file didn't exist in arguments
  }

  /**
   * Returns the new <code>rebel.log.file</code> property value for the forked
   * JVM.
   */
  private static String getRebelLogFileForked(String rebelLogFile) {
    // Suffix goes before the last dot: "logs/rebel.log" gives "logs/rebel-fork.log", and "rebel"
    // gives "rebel-fork".
    int ei = rebelLogFile.lastIndexOf('.');
    if (ei != -1) {
      return rebelLogFile.substring(0, ei) +
             REBEL_LOG_FILE_SUFFIX + rebelLogFile.substring(ei);
    }
    return rebelLogFile + REBEL_LOG_FILE_SUFFIX;
  }
}
