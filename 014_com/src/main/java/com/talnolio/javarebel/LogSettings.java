/*
 * Reads logging options from ConfigProperties once, when the class initialises, and hands them out
 * through static getters. Later property changes are not seen, and each getter returns its stored
 * field unchanged.
 */
package com.talnolio.javarebel;

public class LogSettings implements LogSettingKeys {
  /**
   * Off by default; when on, FileLoggerThread tries numbered file names until one can be locked.
   */
  private static boolean useFileLock             = ConfigProperties.getBoolean("rebel.log.lock",          false);
  /**
   * Has no default; FileLoggerThread uses its default log file when this is null.
   */
  private static final String logFileProperty    = ConfigProperties.getString("rebel.log.file");
  private static final String logProperty        = ConfigProperties.getString("rebel.log");
  /**
   * Console output and plugin listing default to on; every other boolean here defaults to off.
   */
  private static final boolean stdoutEnabled     = ConfigProperties.getBoolean("rebel.log.stdout",        true);
  private static final boolean traceEnabled      = ConfigProperties.getBoolean("rebel.log.trace",         false);
  private static final boolean showPlugins       = ConfigProperties.getBoolean("rebel.log.show_plugins",  true);
  /**
   * Applies only when the file is opened without a lock; a locked file is always truncated.
   */
  private static       boolean appendMode        = ConfigProperties.getBoolean("rebel.log.append",        false);
  /**
   * Logger settings default to an empty string rather than null.
   */
  private static final String loggersOff         = ConfigProperties.getString("rebel.loggers.off",   "");
  private static final String loggersError       = ConfigProperties.getString("rebel.loggers.error", "");
  private static final String loggersWarn        = ConfigProperties.getString("rebel.loggers.warn",  "");
  private static final String loggersInfo        = ConfigProperties.getString("rebel.loggers.info",  "");
  private static final String loggersDebug       = ConfigProperties.getString("rebel.loggers.debug", "");
  private static final String loggersTrace       = ConfigProperties.getString("rebel.loggers.trace", "");

  public static String getLogFile() {
    return logFileProperty;
  }

  public static boolean isFileLockEnabled() {
    return useFileLock;
  }

  public static boolean isAppendMode() {
    return appendMode;
  }

  /**
   * @return {@value LogPropertyKeys#LOG} property value.
   */
  public static String getLogProperty() {
    return logProperty;
  }

  public static boolean isStdoutEnabled() {
    return stdoutEnabled;
  }

  public static boolean isTraceEnabled() {
    return traceEnabled;
  }

  public static boolean isShowPlugins() {
    return showPlugins;
  }

  public static String getLoggersOff()   { return loggersOff;   }
  public static String getLoggersError() { return loggersError; }
  public static String getLoggersWarn()  { return loggersWarn;  }
  public static String getLoggersInfo()  { return loggersInfo;  }
  public static String getLoggersDebug() { return loggersDebug; }
  public static String getLoggersTrace() { return loggersTrace; }
}
