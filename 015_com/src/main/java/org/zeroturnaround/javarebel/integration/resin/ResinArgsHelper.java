/*
 * Edits a launch argument list in place before a Resin process is forked. It removes class-loader
 * overrides, inserts the agent options after the first element, may add a heap-dump flag, and
 * renames the log-file argument. Any failure is logged rather than thrown, so the list may be left
 * partly edited. escape backslash-escapes double quotes and backslashes.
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
  private static final String REBEL_LOG_FILE_PREFIX = "-Drebel.log.file=";
  private static final String REBEL_LOG_FILE_SUFFIX = "-fork";


  public static void processArguments(List<String> argv) {
    try {
      // removing unexpected args
      for (Iterator<String> iterator = argv.iterator(); iterator.hasNext();) {
        String s = iterator.next();
        // This is a substring match, so any argument containing the text is removed, not only a -D
        // definition.
        if (s.indexOf("java.system.class.loader") != -1) {
          iterator.remove();
        }
      }

      String nativeImagePath = System.getProperty("rebel.native.image");
      if (nativeImagePath != null) {
        // Inserting at index 1 keeps element 0 in place. An empty list makes add throw, and the
        // outer catch logs that error.
        argv.add(1, "-agentpath:" + nativeImagePath);
      } else {
        argv.add(1, JAVA_AGENT);

        // add bootstrap classpath
        String bootstrapJarPath = MiscIntegrationFactory.getInstance().getBootstrapJarPath();
        if (bootstrapJarPath == null) {
          // This falls back to the file that holds the Object class.
          bootstrapJarPath = AgentUtil.getJarFileForClass(Object.class).getAbsolutePath();
        }

        // Because this is also inserted at index 1, it ends up ahead of the agent option: element
        // 0, then -Xbootclasspath/p:..., then -javaagent:...
        argv.add(1, "-Xbootclasspath/p:" + bootstrapJarPath);
      }

      if (TEST_MODE) {
        argv.add("-XX:+HeapDumpOnOutOfMemoryError");
      }

      // If -Drebel.log.file is defined, the forked process logs into a file with a "-fork" suffix.
      if (System.getProperty(REBEL_LOG_FILE) != null) {
        for (ListIterator<String> it = argv.listIterator(); it.hasNext();) {
          String s = it.next();
          if (s.startsWith(REBEL_LOG_FILE_PREFIX)) {

            String newFile;
            int extensionIndex = s.lastIndexOf('.');

            // The prefix is 17 characters and contains dots at indexes 7 and 11. For
            // "-Drebel.log.file=/tmp/rebel.log", the last dot lies past the prefix, giving
            // "-Drebel.log.file=/tmp/rebel-fork.log". For "-Drebel.log.file=/tmp/rebel", the last
            // dot is at index 11, so "-fork" is simply appended.
            if (extensionIndex < REBEL_LOG_FILE_PREFIX.length()) {
              newFile = s + REBEL_LOG_FILE_SUFFIX;
            } else {
              newFile = s.substring(0, extensionIndex) + REBEL_LOG_FILE_SUFFIX + s.substring(extensionIndex);
            }

            it.set(newFile);
          }
        }
      }

      if (log.isEnabled()) {
        log.log("Exec args:" + argv);
      }
    } catch (Throwable t) {
      log.error(t);
    }
  }


  /**
   * Example: a"b\c becomes a\"b\\c. A null argument throws NullPointerException at arg.length().
   */
  public static String escape(String arg) {
    StringBuffer sb = new StringBuffer(arg.length());
    for (int i = 0; i < arg.length(); i++) {
      char ch = arg.charAt(i);
      if (ch == '\"' || ch == '\\') {
        sb.append('\\');
      }

      sb.append(ch);
    }

    return sb.toString();
  }
}
