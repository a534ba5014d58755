/*
 * Computes the global log level once, in the static initializer, from the product type and
 * LogSettings, and answers level, label and class-filter queries from that fixed state. Levels are
 * ordered ints from OFF (0) to TRACE (6), and a message at level L passes when the configured
 * level is at least L. An unrecognized rebel.log value turns on class filtering and forces INFO;
 * the filter covers either all classes or a list of slash-form prefixes. Per-logger overrides from
 * the rebel.loggers lists live in a sorted map that getLevelFor matches by prefix.
 */
package com.talnolio.javarebel;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class LogLevels {
  /**
   * Set only by the static initializer; it is the fallback for loggers with no per-logger entry.
   */
  private static final int configuredLevel;

  /**
   * Keys are lower-cased logger name prefixes; the TreeMap's ascending order is what lets
   * getLevelFor pick the longest match.
   */
  private static final Map<String, Integer> levelsByLogger = new TreeMap<String, Integer>();

  // logging
  private static final boolean quiet;
  private static final String ERROR_VALUE = "error";
  private static final String WARN_VALUE = "warn";
  private static final String INFO_VALUE = "info";
  private static final String DEBUG_VALUE = "debug";
  private static final String TRACE_VALUE = "trace";
  private static final String TRUE_VALUE = "true";
  private static final String FALSE_VALUE = "false";
  private static final String ECHO_VALUE = "echo";

  static final int LEVEL_OFF = 0;
  static final int LEVEL_ECHO = 1;
  static final int LEVEL_ERROR = 2;
  static final int LEVEL_WARN = 3;
  static final int LEVEL_INFO = 4;
  static final int LEVEL_DEBUG = 5;
  static final int LEVEL_TRACE = 6;

  /**
   * Indexed by level number, so a level outside 0..6 throws; non-empty labels are padded to five
   * characters so entries line up.
   */
  private static final String[] LABELS = { "", "ECHO ", "ERROR", "WARN ", "INFO ", "DEBUG", "TRACE" };
  /**
   * True when rebel.log was 'all'; isFiltered then accepts every class that isExcluded does not
   * reject.
   */
  private static volatile boolean logAll;
  /**
   * Slash-separated class prefixes from a custom rebel.log value, or null when none was given.
   */
  private static final String[] loggerPrefixes;

  private static final boolean traceEnabled;

  private static boolean infoForced;

  public static boolean isGlobalEnabled(int level) {
    return configuredLevel >= level;
  }

  /**
   * The parameter shadows the field, so this compares against the caller's level, not the global
   * one.
   */
  public static boolean isEnabledFor(int level, int configuredLevel) {
    return configuredLevel >= level;
  }

  public static boolean isLoggingEnabled() {
    return configuredLevel != LEVEL_OFF;
  }

  public static boolean isErrorLevel(int level) {
    return level >= LEVEL_ERROR;
  }

  public static boolean isWarnLevel(int level) {
    return level >= LEVEL_WARN;
  }

  public static boolean isInfoLevel(int level) {
    return level >= LEVEL_INFO;
  }

  public static boolean isDebugLevel(int level) {
    return level >= LEVEL_DEBUG;
  }

  public static boolean isTraceLevel(int level) {
    return level == LEVEL_TRACE;
  }

  public static boolean isQuiet() {
    return quiet;
  }

  public static boolean isInfoForced() {
    return infoForced;
  }

  public static boolean isFullTraceEnabled() {
    return traceEnabled;
  }

  public static boolean isFiltered(String clazz) {
    // Class names here are in slash form such as com/foo/Bar, matching the prefixes built from
    // dotted settings.
    if (logAll) {
      return !isExcluded(clazz);
    } else if (null != LogLevels.loggerPrefixes) {
      for (int i = 0; i < LogLevels.loggerPrefixes.length; i++) {
        if (clazz.startsWith(LogLevels.loggerPrefixes[i]))
          return true;
      }
    }
    return false;
  }

  public static String getLabel(int level) {
    return LABELS[level];
  }

  /**
   * Keys come out in ascending order and each match overwrites l, so the longest matching prefix
   * wins. For example, with keys 'com' and 'com/foo', logger 'COM/foo/Bar' is lower-cased and gets
   * the 'com/foo' level; an empty name keeps the global level.
   */
  public static int getLevelFor(String loggerName) {
    int l = configuredLevel;
    if (!StringUtil.isEmpty(loggerName)) {
      loggerName = loggerName.toLowerCase(Locale.ENGLISH);

      for (String key : levelsByLogger.keySet()) {
        if (loggerName.startsWith(key)) {
          Integer i = levelsByLogger.get(key);
          l = i.intValue();
        }
      }
    }
    return l;
  }

  /**
   * Rejects the name 'refl' and classes under the listed package prefixes, so 'all' never matches
   * them.
   */
  private static boolean isExcluded(String clazz) {
    return clazz.equals("refl") || clazz.startsWith("java") || clazz.startsWith("javax") || clazz.startsWith("sun") || clazz.startsWith("org/zeroturnaround")
        || clazz.startsWith("com/talnolio");
  }

  static {
    int level = LEVEL_OFF;
    boolean logAll = false;
    String[] loggers = null;

    // The LR agent product starts at INFO and reports it as forced; rebel.log below may still
    // override the level.
    if (RebelEnvironment.isLrAgentProduct()) {
      level = LEVEL_INFO;
      infoForced = true;
    } else {
      infoForced = false;
    }

    // Values match case-sensitively, so 'DEBUG' is not a level word and is taken as a logger
    // prefix list.
    String setting = LogSettings.getLogSetting();
    if (setting != null) {
      if (FALSE_VALUE.equals(setting)) {
        level = LEVEL_OFF;
      } else if (ECHO_VALUE.equals(setting)) {
        level = LEVEL_ECHO;
      } else if (TRUE_VALUE.equals(setting)) {
        level = LEVEL_INFO;
      } else if (ERROR_VALUE.equals(setting)) {
        level = LEVEL_ERROR;
      } else if (WARN_VALUE.equals(setting)) {
        level = LEVEL_WARN;
      } else if (INFO_VALUE.equals(setting)) {
        level = LEVEL_INFO;
      } else if (DEBUG_VALUE.equals(setting)) {
        level = LEVEL_DEBUG;
      } else if (TRACE_VALUE.equals(setting)) {
        level = LEVEL_TRACE;
      } else {
        if ("all".equals(setting)) {
          logAll = true;
        } else {
          // Example: 'com.foo,org.bar' becomes prefixes com/foo and org/bar, which are checked
          // against slash-form class names.
          loggers = setting.replace('.', '/').split(",");
        }
        level = LEVEL_INFO;
      }
    }

    // rebel.log.trace overrides every choice above.
    if (LogSettings.isTraceOutputEnabled()) {
      level = LEVEL_TRACE;
    }

    configuredLevel = level;
    LogLevels.logAll = logAll;
    loggerPrefixes = loggers;

    boolean trace = level == LEVEL_TRACE;
    // True when 'all' or a prefix list was given, so a custom filter also reports full trace as
    // enabled.
    boolean contextTrace = !(LogLevels.logAll == false && (null == loggerPrefixes));

    traceEnabled = trace || contextTrace;

    quiet = !LogSettings.isStdoutEnabled();

    loadLevels();
  }

  /**
   * Later calls overwrite earlier ones for the same name, so a logger in both the debug and trace
   * lists ends up at TRACE.
   */
  private static void loadLevels() {
    putLevels(LogSettings.getOffLoggers(), LEVEL_OFF);
    putLevels(LogSettings.getErrorLoggers(), LEVEL_ERROR);
    putLevels(LogSettings.getWarnLoggers(), LEVEL_WARN);
    putLevels(LogSettings.getInfoLoggers(), LEVEL_INFO);
    putLevels(LogSettings.getDebugLoggers(), LEVEL_DEBUG);
    putLevels(LogSettings.getTraceLoggers(), LEVEL_TRACE);
  }

  private static void putLevels(String loggersProp, int levelVal) {
    if (loggersProp == null)
      return;

    // Blank entries, such as those from the empty default or from 'a,,b', are skipped.
    String[] names = loggersProp.split("\\,");
    for (String name : names) {
      if (!StringUtil.isEmpty(name)) {
        levelsByLogger.put(name.toLowerCase(Locale.ENGLISH), Integer.valueOf(levelVal));
      }
    }
  }

}
