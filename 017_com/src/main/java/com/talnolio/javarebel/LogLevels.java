/*
 * Resolves the logging configuration once, when the class loads, from LogConfig. It sets the
 * global maximum level, per-logger level overrides keyed by name prefix, class filters for dumps,
 * and whether echoing is allowed. Levels are ordered ints from OFF (0) to TRACE (6), and a level
 * is enabled when it is at most the ceiling. RebelLogger asks levelFor for each logger's own
 * ceiling and calls matchesFilter before queuing dumps.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class LogLevels {
  static final int LOG_LEVEL_OFF = 0;
  static final int LOG_LEVEL_ECHO = 1;
  static final int LOG_LEVEL_ERROR = 2;
  static final int LOG_LEVEL_WARN = 3;
  static final int LOG_LEVEL_INFO = 4;
  static final int LOG_LEVEL_DEBUG = 5;
  static final int LOG_LEVEL_TRACE = 6;

  /**
   * Indexed by level number; names are padded to five characters so log columns line up, and OFF
   * maps to an empty string.
   */
  private static final String levelNames[] = new String[7];

  static {
    levelNames[0] = "";
    levelNames[1] = "ECHO ";
    levelNames[2] = "ERROR";
    levelNames[3] = "WARN ";
    levelNames[4] = "INFO ";
    levelNames[5] = "DEBUG";
    levelNames[6] = "TRACE";
  }

  private static final int maxLevel;

  /**
   * Maps a lower-cased logger name prefix to a boxed level. A TreeMap keeps prefixes sorted, so
   * levelFor meets a shorter prefix before any longer prefix that extends it.
   */
  private static final Map levelOverrides = new TreeMap();

  private static final boolean echoAllowed;

  private static volatile boolean logAll;

  private static final String[] classFilters;

  private static final boolean filtered;

  private static final boolean disabledFlag;

  static {
    int level = LOG_LEVEL_OFF;
    boolean all = false;
    String[] filters = null;

    final String logOption = LogConfig.getLogOption();
    disabledFlag = false;

    // With no option logging stays OFF. "true" and any unrecognized value select INFO.
    if (logOption != null) {
      if ("false".equals(logOption)) {
        level = LOG_LEVEL_OFF;
      } else if ("echo".equals(logOption)) {
        level = LOG_LEVEL_ECHO;
      } else if ("true".equals(logOption)) {
        level = LOG_LEVEL_INFO;
      } else if ("error".equals(logOption)) {
        level = LOG_LEVEL_ERROR;
      } else if ("warn".equals(logOption)) {
        level = LOG_LEVEL_WARN;
      } else if ("info".equals(logOption)) {
        level = LOG_LEVEL_INFO;
      } else if ("debug".equals(logOption)) {
        level = LOG_LEVEL_DEBUG;
      } else if ("trace".equals(logOption)) {
        level = LOG_LEVEL_TRACE;
      } else {
        if ("all".equals(logOption)) {
          all = true;
        } else {
          // Any other value is a comma list of dotted class prefixes, converted to slash form; for
          // example "com.acme,org.x" becomes ["com/acme", "org/x"].
          filters = logOption.replace('.', '/').split(",");
        }
        //Assume the default info level.
        level = LOG_LEVEL_INFO;
      }
    }

    if (LogConfig.isTraceEnabled()) {
      //Force trace level on
      level = LOG_LEVEL_TRACE;
    }

    maxLevel = level;
    logAll = all;
    classFilters = filters;

    // Filtering is reported as active at TRACE level, or whenever "all" or a class list was given.
    boolean isFiltered = level == LOG_LEVEL_TRACE;
    isFiltered = isFiltered || logAll || classFilters != null;
    filtered = isFiltered;

    // This holds the negation of the stdout setting. RebelLogger.canEcho negates it again, so echo
    // output is printed when stdout is enabled.
    echoAllowed = !LogConfig.isStdoutEnabled();

    initLevels();
  }

  public static boolean isEnabled(int level) {
    return maxLevel >= level;
  }

  /**
   * Compares against the given ceiling instead of the global one, so each logger can use its own
   * resolved level.
   */
  public static boolean isEnabledAt(int level, int maxLevel) {
    return maxLevel >= level;
  }

  public static boolean isLogging() {
    return maxLevel != LOG_LEVEL_OFF;
  }

  public static boolean isErrorEnabled(int maxLevel) {
    return maxLevel >= LOG_LEVEL_ERROR;
  }

  public static boolean isWarnEnabled(int maxLevel) {
    return maxLevel >= LOG_LEVEL_WARN;
  }

  public static boolean isInfoEnabled(int maxLevel) {
    return maxLevel >= LOG_LEVEL_INFO;
  }

  public static boolean isDebugEnabled(int maxLevel) {
    return maxLevel >= LOG_LEVEL_DEBUG;
  }

  public static boolean isTraceEnabled(int maxLevel) {
    return maxLevel == LOG_LEVEL_TRACE;
  }

  public static boolean isEchoAllowed() {
    return echoAllowed;
  }

  public static boolean isFlagSet() {
    return disabledFlag;
  }

  public static boolean isFiltered() {
    return filtered;
  }

  /**
   * The prefix is expected in slash form, like the converted class filters. With "all", every
   * non-system prefix matches; otherwise a prefix matches if any filter starts it, and with no
   * filters nothing matches.
   */
  public static boolean matchesFilter(String prefix) {
    if (logAll) {
      return !isSystemClass(prefix);
    }

    if (classFilters != null) {
      for (int i = 0; i < classFilters.length; i++) {
        if (prefix.startsWith(classFilters[i])) {
          return true;
        }
      }
    }

    return false;
  }

  public static String levelName(int maxLevel) {
    return levelNames[maxLevel];
  }

  /**
   * Starts from the global level and scans every override in sorted order, letting each matching
   * prefix replace the result, so the longest match wins. With "com"=WARN and "com.app"=DEBUG,
   * "Com.App.Web" lowercases to "com.app.web" and ends at DEBUG. A null or empty name keeps the
   * global level.
   */
  public static int levelFor(String loggerName) {
    int level = maxLevel;
    if (!StringUtils.isEmpty(loggerName)) {
      loggerName = loggerName.toLowerCase(Locale.ENGLISH);
      for (Iterator i = levelOverrides.keySet().iterator(); i.hasNext(); ) {
        final String prefix = (String)i.next();
        if (loggerName.startsWith(prefix)) {
          level = ((Integer)levelOverrides.get(prefix)).intValue();
        }
      }
    }
    return level;
  }

  private static boolean isSystemClass(String prefix) {
    return prefix.equals("refl") ||
        prefix.startsWith("java") ||
        prefix.startsWith("javax") ||
        prefix.startsWith("sun") ||
        prefix.startsWith("org/zeroturnaround") ||
        prefix.startsWith("com/talnolio");
  }

  /**
   * Lists are applied from OFF up to TRACE, so a prefix named in several lists keeps the level of
   * the last list.
   */
  private static void initLevels() {
    registerLevels(LogConfig.getLoggersOff(), LogLevels.LOG_LEVEL_OFF);
    registerLevels(LogConfig.getLoggersError(), LogLevels.LOG_LEVEL_ERROR);
    registerLevels(LogConfig.getLoggersWarn(), LogLevels.LOG_LEVEL_WARN);
    registerLevels(LogConfig.getLoggersInfo(), LogLevels.LOG_LEVEL_INFO);
    registerLevels(LogConfig.getLoggersDebug(), LogLevels.LOG_LEVEL_DEBUG);
    registerLevels(LogConfig.getLoggersTrace(), LogLevels.LOG_LEVEL_TRACE);
 }

  private static void registerLevels(String nameList, int level) {
    if (nameList == null) {
      return;
    }
    String[] names = nameList.split("\\,");
    for (int i = 0; i < names.length; i++) {
      String prefix = names[i];
      if (!StringUtils.isEmpty(prefix)) {
        levelOverrides.put(prefix.toLowerCase(Locale.ENGLISH), BoxedNumbers.box(level));
      }
    }
  }
}
