/*
 * Adjusts a list of launch arguments. It inserts the JRebel agent option and, when javeleon is
 * enabled, a boot classpath entry. It also renames any rebel.log.file setting with a -fork suffix
 * and logs the result. escape backslash-quotes a string.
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

  private static final String JAVA_AGENT = "-javaagent:" + AgentUtil.getRebelJarPath();

  private static final String REBEL_LOG_FILE = "rebel.log.file";
  private static final String REBEL_LOG_FILE_PREFIX = "-D" + REBEL_LOG_FILE + "=";
  private static final String REBEL_LOG_FILE_SUFFIX = "-fork";

  public static void processArguments(List args) {
    try {
      // Index 1 puts the agent directly after the first element, so the list must already hold at
      // least one element. Otherwise add throws and the catch below logs it.
      args.add(1, JAVA_AGENT);
      if (ConfigurationFactory.getInstance().getBoolean("javeleon")) {
        // This entry is also inserted at index 1, so it ends up before the agent option. Its jar
        // is the one holding java.lang.Object, looked up once and cached in objectClass.
        args.add(1, "-Xbootclasspath/p:" + AgentUtil.getJarFileForClass(objectClass == null ? (objectClass = classForName("java.lang.Object"))  : objectClass));
      }

      if (System.getProperty(REBEL_LOG_FILE) != null) {
        final ListIterator iter = args.listIterator();

        while (iter.hasNext()) {
          final String s = (String) iter.next();

          if (s.startsWith(REBEL_LOG_FILE_PREFIX)) {
            final String newFileName;
            final int pos = s.lastIndexOf('.');

            // With no dot in the value, lastIndexOf finds one inside the prefix, so the suffix is
            // appended: ...=out becomes ...=out-fork, while ...=rebel.log becomes
            // ...=rebel-fork.log.
            if (pos < REBEL_LOG_FILE_PREFIX.length()) {
              newFileName = s + REBEL_LOG_FILE_SUFFIX;
            } else {
              newFileName = s.substring(0, pos) + REBEL_LOG_FILE_SUFFIX + s.substring(pos); // e.g. shifts ".log" to the end
            }

            iter.set(newFileName);
          }
        }
      }

      if (log.isEnabled()) {
        log.log("Exec args:" + args);
      }
    } catch (Throwable e) {
      log.error(e);
    }
  }

  /**
   * Puts a backslash before each double quote and backslash, so a"b becomes a\"b and a\b becomes
   * a\\b.
   */
  public static String escape(String src) {
    final StringBuffer result = new StringBuffer(src.length());

    for (int i = 0; i < src.length(); i++) {
      final char c = src.charAt(i);

      if (c == '"' || c == '\\') {
        result.append('\\');
      }

      result.append(c);
    }

    return result.toString();
  }
static Class objectClass;
/**
 * Turns a ClassNotFoundException into a NoClassDefFoundError and keeps the original as its cause.
 */
static Class classForName(String arg0) throws Throwable {try { return Class.forName(arg0);}
catch (ClassNotFoundException ex) { throw new NoClassDefFoundError().initCause(ex);}}

}
