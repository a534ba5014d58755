package com.talnolio.javarebel;

/**
 * Every value is read once when the class loads. Later changes to the properties are not seen.
 */
public class LogSettings implements LogSettingKeys {
  /**
   * Not final, but nothing in this class assigns useFileLock or appendMode after load.
   */
  private static boolean useFileLock             = PropertyReader.getBooleanPropertyOrDefault("rebel.log.lock",          false);
  /**
   * logFileProperty and logProperty are null when their properties are unset.
   */
  private static final String logFileProperty    = PropertyReader.getProperty("rebel.log.file");
  private static final String logProperty        = PropertyReader.getProperty("rebel.log");
  private static final boolean stdoutEnabled     = PropertyReader.getBooleanPropertyOrDefault("rebel.log.stdout",        true);
  private static final boolean traceEnabled      = PropertyReader.getBooleanPropertyOrDefault("rebel.log.trace",         false);
  private static final boolean showPlugins       = PropertyReader.getBooleanPropertyOrDefault("rebel.log.show_plugins",  true);
  private static       boolean appendMode        = PropertyReader.getBooleanPropertyOrDefault("rebel.log.append",        false);
  /**
   * The loggers lists default to the empty string, never null.
   */
  private static final String loggersOff         = PropertyReader.getPropertyOrDefault("rebel.loggers.off",   "");
  private static final String loggersError       = PropertyReader.getPropertyOrDefault("rebel.loggers.error", "");
  private static final String loggersWarn        = PropertyReader.getPropertyOrDefault("rebel.loggers.warn",  "");
  private static final String loggersInfo        = PropertyReader.getPropertyOrDefault("rebel.loggers.info",  "");
  private static final String loggersDebug       = PropertyReader.getPropertyOrDefault("rebel.loggers.debug", "");
  private static final String loggersTrace       = PropertyReader.getPropertyOrDefault("rebel.loggers.trace", "");

  /**
   * Null means no rebel.log.file was given. FileLoggerThread then uses its default file.
   */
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
