/*
 * Rewrites the argument list used to start a forked server process, and escapes text for use
 * inside double quotes. processArguments adds the agent and optional flags to the list in place.
 * When this JVM has a log file property, it also gives the child its own log file name.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.util.List;
import java.util.ListIterator;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.AgentUtil;

public class ResinArgsHelper {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Resin");

  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  private static final String JAVA_AGENT = "-javaagent:" + (AgentUtil.getRebelJarPath());
  private static final String REBEL_LOG_FILE = "rebel.log.file";
  private static final String REBEL_LOG_FILE_PREFIX = "-D" + REBEL_LOG_FILE + "=";
  private static final String REBEL_LOG_FILE_SUFFIX = "-fork";

  /**
   * The list must already hold at least one element, such as the executable, for add(1) to work,
   * and every element must be a String. Any failure, including the one from a short list, is
   * logged, and the changes made before it stay in the list.
   */
  public static void processArguments(List list) {
    try {
      list.add(1, JAVA_AGENT);

      if (ConfigurationFactory.getInstance().getBoolean("javeleon")) {
        // This is also inserted at index 1, so it comes before the agent argument added above.
        list.add(1, "-Xbootclasspath/p:" + AgentUtil.getJarFileForClass(Object.class));
      }

      if (TEST_MODE) {
        list.add("-XX:+HeapDumpOnOutOfMemoryError");
      }
      if (System.getProperty(REBEL_LOG_FILE) != null) {
        for (ListIterator i = list.listIterator(); i.hasNext();) {
          String o = (String) i.next();
          if (o.startsWith(REBEL_LOG_FILE_PREFIX)) {
            String newValue;
            // The suffix goes in before the last dot, so "-Drebel.log.file=/tmp/r.log" becomes
            // "-Drebel.log.file=/tmp/r-fork.log". If the only dots are inside the prefix itself,
            // iDot is smaller than the prefix length and the suffix is appended at the end
            // instead.
            int iDot = o.lastIndexOf('.');
            if (iDot < REBEL_LOG_FILE_PREFIX.length())
              newValue = o + REBEL_LOG_FILE_SUFFIX;
            else
              newValue = o.substring(0, iDot) + REBEL_LOG_FILE_SUFFIX + o.substring(iDot);
            i.set(newValue);
          }
        }
      }
      if (log.isEnabled()) {
        log.log("Exec args:" + list);
      }
    }
    catch (Throwable e) {
      log.error(e);
    }
  }

  /**
   * Puts a backslash before each double quote and backslash, so a"b\c becomes a\"b\\c. The input
   * must not be null.
   */
  public static String escape(String text) {
    StringBuffer sb = new StringBuffer(text.length());
    for(int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '"' || ch == '\\')
        sb.append('\\');
      sb.append(ch);
    }
    return sb.toString();
  }

}
