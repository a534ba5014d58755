/*
 * Reads each logging option once, when the class is initialized, from RebelProperties and exposes
 * it through plain getters, so later property changes are not seen. LogLevels builds its global
 * level, output flags and per-logger tables from these values.
 */
package com.talnolio.javarebel;

/**
 * Logging configuration and parameter acquisition.
 */
public class LogSettings implements LogKeys {

  // If it's true then lock established on the file and only one process
  // can write to the file every time.
  private static boolean lockEnabled = RebelProperties.getBooleanProperty("rebel.log.lock", false);

  /**
   * Null when rebel.log.file is unset; LogWriter then falls back to its default log file.
   */
  private static final String logFileProperty = RebelProperties.getProperty("rebel.log.file");

  /**
   * Raw rebel.log value; LogLevels maps known words to levels and treats anything else as logger
   * prefixes, while null leaves its default.
   */
  private static final String logSetting = RebelProperties.getProperty("rebel.log");

  // options
  private static final boolean stdoutEnabled = RebelProperties.getBooleanProperty("rebel.log.stdout", true);
  private static final boolean traceEnabled = RebelProperties.getBooleanProperty("rebel.log.trace", false);
  private static final boolean showPlugins = RebelProperties.getBooleanProperty("rebel.log.show_plugins", true);
  private static boolean appendEnabled = RebelProperties.getBooleanProperty("rebel.log.append", false);

  // advanced loggers configuration
  private static final String offLoggers = RebelProperties.getStringProperty("rebel.loggers.off", "");
  /**
   * Each loggers list is comma separated and defaults to an empty string, which
   * LogLevels.putLevels turns into no entries.
   */
  private static final String errorLoggers = RebelProperties.getStringProperty("rebel.loggers.error", "");
  private static final String warnLoggers = RebelProperties.getStringProperty("rebel.loggers.warn", "");
  private static final String infoLoggers = RebelProperties.getStringProperty("rebel.loggers.info", "");
  private static final String debugLoggers = RebelProperties.getStringProperty("rebel.loggers.debug", "");
  private static final String traceLoggers = RebelProperties.getStringProperty("rebel.loggers.trace", "");

  public static String getLogFile() {
    return logFileProperty;
  }

  /**
   * Answers from RebelEnvironment.isRollLogs rather than from any setting held here.
   */
  public static boolean isRebelActive() {
    return RebelEnvironment.isRollLogs();
  }

  public static boolean isLockEnabled() {
    return lockEnabled;
  }

  public static boolean isAppendEnabled() {
    return appendEnabled;
  }

  public static String getLogSetting() {
    return logSetting;
  }

  public static boolean isStdoutEnabled() {
    return stdoutEnabled;
  }

  public static boolean isTraceOutputEnabled() {
    return traceEnabled;
  }

  public static boolean isShowPlugins() {
    return showPlugins;
  }

  public static String getOffLoggers() {
    return offLoggers;
  }

  public static String getErrorLoggers() {
    return errorLoggers;
  }

  public static String getWarnLoggers() {
    return warnLoggers;
  }

  public static String getInfoLoggers() {
    return infoLoggers;
  }

  public static String getDebugLoggers() {
    return debugLoggers;
  }

  public static String getTraceLoggers() {
    return traceLoggers;
  }

}
