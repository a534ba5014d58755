/*
 * Rewrites, in place, a list of JVM command-line arguments and logs the result. processArguments
 * drops any java.system.class.loader argument and adds agent and boot class path arguments when
 * the javeleon setting is on, or only the -javaagent argument when it is off. It also adds a
 * heap-dump flag in test mode and inserts a -fork marker into the rebel.log.file argument; any
 * Throwable is logged rather than thrown. escape backslash-escapes double quotes and backslashes.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.MiscIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.AgentUtil;

public class ResinArgsHelper {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Resin");
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  private static final String JAVA_AGENT = "-javaagent:" + AgentUtil.getRebelJarPath();
  private static final String REBEL_LOG_FILE = "rebel.log.file";
  private static final String REBEL_LOG_FILE_PREFIX = "-D" + REBEL_LOG_FILE + "=";
  private static final String REBEL_LOG_FILE_SUFFIX = "-fork";

  /**
   * Requires at least one element, because new arguments are inserted at index 1, after the first
   * entry. On an empty list add throws, and the catch below only logs it, so the list may be left
   * partly changed.
   */
  public static void processArguments(List args) {
    try {
      boolean javeleon = ConfigurationFactory.getInstance().getBoolean("javeleon");
      
      if (javeleon) {
        for (Iterator iterator = args.iterator(); iterator.hasNext(); ) {
          String arg = (String) iterator.next();
          if (arg.indexOf("java.system.class.loader") != -1) {
            iterator.remove();
          }
        }
      }

      if (javeleon) {
        String nativeImage = System.getProperty("rebel.native.image");
        if (nativeImage != null) {
          args.add(1, "-agentpath:" + nativeImage);
        } else {
          args.add(1, JAVA_AGENT);
          String bootstrapJar = MiscIntegrationFactory.getInstance().getBootstrapJarPath();
          if (bootstrapJar == null) {
            // Fallback: uses the file AgentUtil reports for the class of java.lang.Object.
            bootstrapJar = AgentUtil.getJarFileForClass(classForName("java.lang.Object")).getAbsolutePath();
          }
          // Both inserts use index 1, so this one lands before JAVA_AGENT: [first,
          // -Xbootclasspath/p:..., -javaagent:..., rest].
          args.add(1, "-Xbootclasspath/p:" + bootstrapJar);
        }
      } else {
        args.add(1, JAVA_AGENT);
      }

      if (TEST_MODE) {
        args.add("-XX:+HeapDumpOnOutOfMemoryError");
      }

      // Runs only when this JVM itself has rebel.log.file set, and then rewrites every argument
      // that matches the prefix.
      if (System.getProperty(REBEL_LOG_FILE) != null) {
        for (ListIterator it = args.listIterator(); it.hasNext();) {
          String arg = (String) it.next();
          if (arg.startsWith(REBEL_LOG_FILE_PREFIX)) {
            String append;
            int lastPeriod = arg.lastIndexOf('.');
            // The prefix contains periods itself, so a last period at or before the prefix end
            // means the value has no extension: -Drebel.log.file=/tmp/rebel becomes
            // -Drebel.log.file=/tmp/rebel-fork, while -Drebel.log.file=/tmp/rebel.log becomes
            // -Drebel.log.file=/tmp/rebel-fork.log.
            if (lastPeriod < REBEL_LOG_FILE_PREFIX.length()) {
              append = arg + REBEL_LOG_FILE_SUFFIX;
            } else {
              append = arg.substring(0, lastPeriod) + REBEL_LOG_FILE_SUFFIX + arg.substring(lastPeriod);
            }
            it.set(append);
          }
        }
      }

      if (log.isEnabled()) log.log("Exec args:" + args);
    } catch (Throwable e) {
      log.error(e);
    }
  }

  public static String escape(String from) {
    StringBuffer to = new StringBuffer(from.length());
    for (int i = 0; i < from.length(); ++i) {
      char c = from.charAt(i);
      // Example: a"b\c becomes a\"b\\c; all other characters are copied unchanged.
      if (c == '"' || c == '\\') to.append('\\');
      to.append(c);
    }
    return to.toString();
  }

  private static Class classForName(String string) {
    try {
      return Class.forName(string);
    } catch (ClassNotFoundException e) {
      // Turns the checked exception into an Error, keeping the cause, so callers need no throws
      // clause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
