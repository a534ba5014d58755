/*
 * Reads the logging settings once, when the class loads, from ConfigValues keys under rebel.log
 * and rebel.loggers, and exposes them through static getters. The values are never re-read, so a
 * change to a property made after loading has no effect. LogWriter uses them to choose and open
 * its file.
 */
package com.talnolio.javarebel;

public class LogConfig
{
  /**
   * When true, LogWriter locks its file and switches to numbered names if the file is held
   * elsewhere. Defaults to false.
   */
  private static boolean lockEnabled = ConfigValues.getBooleanProperty("rebel.log.lock", false);

  /**
   * LogWriter treats a null value as no file configured and uses its default file. A "{time}"
   * placeholder in the value is expanded there.
   */
  private static final String logFile = ConfigValues.getProperty("rebel.log.file");
  private static final String logOption = ConfigValues.getProperty("rebel.log");
  /**
   * Console output and plugin listing are on by default, while trace output is off.
   */
  private static final boolean stdoutEnabled = ConfigValues.getBooleanProperty("rebel.log.stdout", true);
  private static final boolean traceEnabled = ConfigValues.getBooleanProperty("rebel.log.trace", false);
  private static final boolean showPluginsEnabled = ConfigValues.getBooleanProperty("rebel.log.show_plugins", true);

  /**
   * Used only when no lock was taken; defaults to overwriting the file.
   */
  private static boolean appendEnabled = ConfigValues.getBooleanProperty("rebel.log.append", false);

  /**
   * Each logger list defaults to an empty string when its key is unset, so callers never receive
   * null here.
   */
  private static final String loggersOff = ConfigValues.getPropertyOrDefault("rebel.loggers.off", "");
  private static final String loggersError = ConfigValues.getPropertyOrDefault("rebel.loggers.error", "");
  private static final String loggersWarn = ConfigValues.getPropertyOrDefault("rebel.loggers.warn", "");
  private static final String loggersInfo = ConfigValues.getPropertyOrDefault("rebel.loggers.info", "");
  private static final String loggersDebug = ConfigValues.getPropertyOrDefault("rebel.loggers.debug", "");
  private static final String loggersTrace = ConfigValues.getPropertyOrDefault("rebel.loggers.trace", "");

  public static String getLogFile()
  {
    return logFile;
  }

  public static boolean isLockEnabled() {
    return lockEnabled;
  }

  public static boolean isAppendEnabled() {
    return appendEnabled;
  }

  public static String getLogOption() {
    return logOption;
  }

  public static boolean isStdoutEnabled() {
    return stdoutEnabled;
  }

  public static boolean isTraceEnabled() {
    return traceEnabled;
  }

  public static boolean isShowPluginsEnabled() {
    return showPluginsEnabled;
  }

  public static String getLoggersOff() {
    return loggersOff;
  }

  public static String getLoggersError() {
    return loggersError;
  }

  public static String getLoggersWarn() {
    return loggersWarn;
  }

  public static String getLoggersInfo() {
    return loggersInfo;
  }

  public static String getLoggersDebug() {
    return loggersDebug;
  }

  public static String getLoggersTrace() {
    return loggersTrace;
  }
}
