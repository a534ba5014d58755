package com.talnolio.javarebel;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class provides the means to test if a specified log level is
 * currently enabled.
 * 
 * <p>The level is read from {@link LogSettings#getLogProperty()}.
 * <p>The following values for the property can be used:
 * <ul>
 * <li>false: logging is disabled
 * <li>echo: echo level
 * <li>true or info: logging with INFO level
 * <li>error: logging with ERROR level
 * <li>warn: logging with WARN level
 * <li>debug: logging with DEBUG level
 * <li>trace: logging with TRACE level
 * <li>all: INFO level, with dumps for all but internal classes
 * <li>comma-separated packages (like com.example.it): INFO level, with dumps for those packages
 * </ul>
 * <p>Trace logging enabled in LogSettings forces the TRACE level.
 * 
 * @see LogSettings
 */
class LogLevels {

	// Representations of properties values
	// These are defined to make typos less painful.
	private static final String VAL_FALSE = "false";
	private static final String VAL_ECHO = "echo";
	private static final String VAL_TRUE = "true";
	private static final String VAL_ERROR = "error";
	private static final String VAL_WARN = "warn";
	private static final String VAL_INFO = "info";
	private static final String VAL_DEBUG = "debug";
	private static final String VAL_TRACE = "trace";

	// No messages are logged at all
	static final int LEVEL_OFF = 0;
	// Echo level
	static final int LEVEL_ECHO = 1;
	// ERROR messages are logged
	static final int LEVEL_ERROR = 2;
	// WARN messages are logged
	static final int LEVEL_WARN = 3;
	// INFO messages are logged
	static final int LEVEL_INFO = 4;
	// DEBUG messages are logged
	static final int LEVEL_DEBUG = 5;
	// TRACE messages are logged
	static final int LEVEL_TRACE = 6;

	/**
	 * Indexed by level constant and padded to five characters. A level outside 0..6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] LEVEL_LABELS = new String[] {"", "ECHO ", "ERROR", "WARN ", "INFO ", "DEBUG", "TRACE"};

	/**
	 * Higher numbers are more verbose: a limit of INFO (4) passes ERROR (2) and WARN (3) but not
	 * DEBUG (5).
	 */
	private static final int globalLevel;
	private static final Map<String, Integer> levelOverrides = new TreeMap<String, Integer>();

	private static final boolean echoAllowed;

	private static volatile boolean loggingAll;

	private static final String[] packagePrefixes;

  private static final boolean detailedLogging;

	private static final boolean verbose = false; // XXX: hardcoded!

	static {
		int level = LEVEL_OFF;
		boolean logAll = false;
		String[] prefixes = null;

   final String prop = LogSettings.getLogProperty();
	    
		if (prop != null) {
			if (VAL_FALSE.equals(prop)) {
				level = LEVEL_OFF;
			} else if (VAL_ECHO.equals(prop)) {
				level = LEVEL_ECHO;
			} else if (VAL_TRUE.equals(prop)) {
				level = LEVEL_INFO;
			} else if (VAL_ERROR.equals(prop)) {
				level = LEVEL_ERROR;
			} else if (VAL_WARN.equals(prop)) {
				level = LEVEL_WARN;
			} else if (VAL_INFO.equals(prop)) {
				level = LEVEL_INFO;
			} else if (VAL_DEBUG.equals(prop)) {
				level = LEVEL_DEBUG;
			} else if (VAL_TRACE.equals(prop)) {
				level = LEVEL_TRACE;
			} else {

				if ("all".equals(prop)) {
					logAll = true;
				} else {
					// Dots become slashes so prefixes match internal names, e.g. "com.example.it"
					// becomes "com/example/it".
					prefixes = prop.replace('.', '/').split(",");
				}

				// check later with hasDetailedLogging
				level = LEVEL_INFO;
			}
		}

		// Trace enabled in LogSettings overrides any level from the property.
		if (LogSettings.isTraceEnabled()) {
			level = LEVEL_TRACE;
		}

		globalLevel = level;
		loggingAll = logAll;
		packagePrefixes = prefixes;

    boolean enableDetailedLogging = globalLevel == LEVEL_TRACE;
    boolean enablePkgLogging = loggingAll || packagePrefixes != null;

    // True for TRACE, "all", or a package list.
    detailedLogging = enableDetailedLogging || enablePkgLogging;
    // Echo is allowed exactly when stdout is not enabled.
    echoAllowed = !LogSettings.isStdoutEnabled();

		loadLevels();
	}

	/**
	 * Is logging enabled at given <tt>level</tt>?
   */
	public static boolean isEnabledAt(int level) {
		return LogLevels.globalLevel >= level;
	}

  /**
   * True when level is no more verbose than atLeast, e.g. isLevelAtLeast(LEVEL_DEBUG, LEVEL_INFO)
   * is false.
   */
  public static boolean isLevelAtLeast(int level, int atLeast) {
    return atLeast >= level;
  }

	/**
	 * Is logging enabled for any level?
   */
	public static boolean isLoggingActive() {
		return LogLevels.globalLevel != LEVEL_OFF;
	}

	/**
   * Is <tt>level</tt> greater/equals than error?
   */
	public static boolean isErrorLevel(int level) {
		return level >= LEVEL_ERROR;
	}

  public static boolean isWarnLevel(int level) {
    return level >= LEVEL_WARN;
  }
  
	/**
   * Is <tt>level</tt> greater/equals than info?
   */
	public static boolean isInfoLevel(int level) {
		return level >= LEVEL_INFO;
	}

	/**
   * Is <tt>level</tt> greater/equals than debug?
   */
	public static boolean isDebugLevel(int level) {
		return level >= LEVEL_DEBUG;
	}

	/**
   * Is <tt>level</tt> is trace?
   */
	public static boolean isTraceLevel(int level) {
		// Equality suffices since TRACE is the highest level.
		return level == LEVEL_TRACE;
	}

	/**
	 * True when stdout is not enabled via LogSettings.isStdoutEnabled().
   */
	public static boolean isEchoAllowed() {
		return echoAllowed;
	}

  public static boolean isVerbose() {
    return verbose;
  }

	/**
	 * Has detailed logging enabled?
   */
	public static boolean hasDetailedLogging() {
		return detailedLogging;
	}

  /**
   * CoreLogger.dump consults this only after initialization. Matching is a plain prefix test on
   * slash-separated names.
   */
  public static boolean matchesFilter(String term) {
		if (loggingAll) {
			return !isExcludedClass(term);
		}
		if (packagePrefixes != null) {
			for (int i = 0; i < packagePrefixes.length; i++) {
				if (term.startsWith(packagePrefixes[i])) {
					return true;
				}
			}
		}
		return false;
	}

  public static String levelLabel(int level) {
    return LEVEL_LABELS[level];
  }

	/**
	 * Returns configured level for logger with <tt>name</tt> or the global level, if no level is set.
   */
	public static int levelFor(String name) {
		// Matching ignores case. The map is sorted, so among nested prefixes the longer one comes
		// later and wins: with "com" at WARN and "com.foo" at DEBUG, "com.foo.Bar" gets DEBUG.
		int level = globalLevel;
		if (StringUtils.hasText(name)) {
			name = name.toLowerCase(Locale.ENGLISH);
			for (String loggerName: levelOverrides.keySet()) {
				if (name.startsWith(loggerName)) {
					level = levelOverrides.get(loggerName);
				}
			}
		}
		return level;
	}

	/**
	 * Internal names that are left out when "all" is set.
   */
	private static boolean isExcludedClass(String name) {
		return	(name.equals("refl") ||
				name.startsWith("java") ||
				name.startsWith("javax") ||
				name.startsWith("sun") ||
				name.startsWith("org/zeroturnaround") ||
				name.startsWith("com/talnolio"));
	}

	/**
	 * Registered from least to most verbose, so a name listed under several levels keeps the most
	 * verbose one.
	 */
	private static void loadLevels() {
		registerLevels(LogSettings.getLoggersOff(), LEVEL_OFF);
		registerLevels(LogSettings.getLoggersError(), LEVEL_ERROR);
		registerLevels(LogSettings.getLoggersWarn(), LEVEL_WARN);
		registerLevels(LogSettings.getLoggersInfo(), LEVEL_INFO);
		registerLevels(LogSettings.getLoggersDebug(), LEVEL_DEBUG);
		registerLevels(LogSettings.getLoggersTrace(), LEVEL_TRACE);
	}

	private static void registerLevels(String levels, int level) {
		if (levels == null) {
			return;
		}
		// Blank entries, e.g. from "a,,b", are skipped. Entries are not trimmed.
		for (String logger : levels.split("\\,")) {
			if (StringUtils.hasText(logger)) {
				LogLevels.levelOverrides.put(logger.toLowerCase(Locale.ENGLISH), level);
			}
		}
	}
	
}
