package org.zeroturnaround.javarebel.integration.util;

import java.util.logging.LogRecord;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Finds who prints a given line: when rebel.log.monitor.regex is set, the instrumented log and
 * console writes pass their text here, and each text matching the regex is logged with the stack
 * trace of the writer.
 */
public class LogMonitorHelper {

  private static final String MONITOR_REGEX_KEY = "rebel.log.monitor.regex";

  private static volatile Pattern pattern;
  private static volatile boolean initialized;

  private static Pattern getPattern() {
    if (!initialized) {
      String regex = ConfigurationFactory.getInstance().getProperty(MONITOR_REGEX_KEY);
      pattern = (regex == null || regex.trim().length() == 0) ? null : Pattern.compile(regex);
      initialized = true;
    }
    return pattern;
  }

  public static boolean shouldMonitorLogMethod() {
    return getPattern() != null;
  }

  public static void monitorLogMethod(Object message) {
    Pattern p = getPattern();
    if (p == null || message == null) {
      return;
    }
    String text = message instanceof LogRecord ? ((LogRecord) message).getMessage() : String.valueOf(message);
    if (text != null && p.matcher(text).find()) {
      LoggerFactory.getLogger("LogMonitor").warn("Monitored log message written: " + text,
          new Throwable("Stack trace of the writer"));
    }
  }
}
