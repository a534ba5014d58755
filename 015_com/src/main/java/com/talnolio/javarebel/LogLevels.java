/*
 * Parses the configured log level once at class load into a global maximum, an "all" flag or a
 * list of name prefixes. It also builds a map from lowercased name prefix to level out of the
 * per-level logger lists. Levels run from 0 (OFF) to 6 (TRACE), higher meaning more verbose; a
 * message at level L passes a threshold T when T >= L.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class LogLevels {

	private static final String FALSE_VALUE = "false";
	private static final String ECHO_VALUE = "echo";
	private static final String TRUE_VALUE = "true";
	private static final String ERROR_VALUE = "error";
	private static final String WARN_VALUE = "warn";
	private static final String INFO_VALUE = "info";
	private static final String DEBUG_VALUE = "debug";
	private static final String TRACE_VALUE = "trace";
	private static final String OFF_VALUE = "off";

	static final int LEVEL_OFF = 0;
	static final int LEVEL_ECHO = 1;
	static final int LEVEL_ERROR = 2;
	static final int LEVEL_WARN = 3;
	static final int LEVEL_INFO = 4;
	static final int LEVEL_DEBUG = 5;
	static final int LEVEL_TRACE = 6;

	/**
	 * Indexed by the level constants, so getLevelLabel accepts only 0 to 6; most labels are padded
	 * to five characters.
	 */
	private static final String[] LEVEL_LABELS = new String[] {"OFF", "ECHO ", "ERROR", "WARN ", "INFO ", "DEBUG", "TRACE"};

	private static final int maxLevel;
	private static final Map/*<String,Integer>*/loggerLevels = new TreeMap();
	private static final boolean stdoutDisabled;
	private static volatile boolean logAll;
	private static final String[] loggerPrefixes;
	private static final boolean alwaysOn;
	private static final boolean threadNameEnabled;

	static {
		// Defaults to INFO. A value that is not a known word is read as name prefixes with dots
		// turned into slashes, for example "com.foo,org.bar" gives {"com/foo","org/bar"} while the
		// level stays INFO.
		int level = LEVEL_INFO;
		boolean all = false;
		String[] prefixes = null;
		String setting = LogConfig.getLogLevelSetting();
		if (setting != null) {
			if (FALSE_VALUE.equals(setting) || OFF_VALUE.equals(setting)) {
				level = LEVEL_OFF;
			} else if (ECHO_VALUE.equals(setting)) {
				level = LEVEL_ECHO;
			} else if (ERROR_VALUE.equals(setting)) {
				level = LEVEL_ERROR;
			} else if (WARN_VALUE.equals(setting)) {
				level = LEVEL_WARN;
			} else if (TRUE_VALUE.equals(setting) || INFO_VALUE.equals(setting)) {
				level = LEVEL_INFO;
			} else if (DEBUG_VALUE.equals(setting)) {
				level = LEVEL_DEBUG;
			} else if (TRACE_VALUE.equals(setting)) {
				level = LEVEL_TRACE;
			} else if ("all".equals(setting)) {
				all = true;
			} else {
				prefixes = setting.replace('.', '/').split(",");
			}
		}

		// The trace flag overrides whatever level was parsed, including "off".
		if (LogConfig.isTraceEnabled()) {
			level = LEVEL_TRACE;
		}

		threadNameEnabled = LogConfig.getThreadNameSetting(true);

		maxLevel = level;
		logAll = all;
		loggerPrefixes = prefixes;

		alwaysOn = true;
		stdoutDisabled = !LogConfig.isStdoutEnabled();

		addLoggerLevelRules();
	}

	public static boolean isEnabledAt(int level) {
		return maxLevel >= level;
	}

	public static boolean isEnabledFor(int logLevel, int levelThreshold) {
		return levelThreshold >= logLevel;
	}

	public static boolean isLoggingEnabled() {
		return maxLevel != LEVEL_OFF;
	}

	public static boolean isAtLeastError(int level) {
		return level >= LEVEL_ERROR;
	}

	public static boolean isAtLeastWarn(int level) {
		return level >= LEVEL_WARN;
	}

	public static boolean isAtLeastInfo(int level) {
		return level >= LEVEL_INFO;
	}

	public static boolean isAtLeastDebug(int level) {
		return level >= LEVEL_DEBUG;
	}

	public static boolean isTraceLevel(int level) {
		return level == LEVEL_TRACE;
	}

	public static boolean isStdoutDisabled() {
		return stdoutDisabled;
	}

	public static boolean isThreadNameEnabled() {
		return threadNameEnabled;
	}

	public static boolean isAlwaysOn() {
		return alwaysOn;
	}

	/**
	 * With "all" set, any name not matched by isFrameworkClass passes. Otherwise a name passes
	 * only if it starts with one of the configured prefixes; with no prefixes configured, nothing
	 * passes.
	 */
	public static boolean isFiltered(String name) {
		if (logAll) {
			return !isFrameworkClass(name);
		}
		if (loggerPrefixes != null) {
			for (int i = 0; i < loggerPrefixes.length; i++) {
				if (name.startsWith(loggerPrefixes[i])) {
					return true;
				}
			}
		}
		return false;
	}

	public static String getLevelLabel(int level) {
		return LEVEL_LABELS[level];
	}

	/**
	 * An explicit level takes precedence over any configured rule for the name.
	 */
	public static int resolveLevel(String name, Integer logLevel) {
		if (logLevel != null) {
			return logLevel.intValue();
		}
		return lookupLevel(name);
	}

	/**
	 * The TreeMap iterates keys in ascending order and the last match wins. Because a prefix sorts
	 * before its extensions, the longest matching rule decides: with "com.foo"=OFF and
	 * "com.foo.bar"=DEBUG, the name "com.foo.bar.Baz" gets DEBUG. A blank name gets maxLevel.
	 */
	public static int lookupLevel(String name) {
		int level = maxLevel;
		if (!StringUtils.isBlank(name)) {
			String _name = name.toLowerCase(Locale.ENGLISH);
			for (Iterator it = loggerLevels.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				String txt = (String)entry.getKey();
				if (_name.startsWith(txt)) {
					level = ((Integer)entry.getValue()).intValue();
				}
			}
		}
		return level;
	}

	/**
	 * Names are compared in slash form, so a dotted name such as "java.lang" still matches "java"
	 * but not "org/zeroturnaround".
	 */
	private static boolean isFrameworkClass(String name) {
		return name.equals("refl")
				|| name.startsWith("java")
				|| name.startsWith("javax")
				|| name.startsWith("sun")
				|| name.startsWith("org/zeroturnaround")
				|| name.startsWith("com/talnolio")
				;
	}

	/**
	 * put overwrites, so a prefix listed under several levels keeps the last one applied here; for
	 * example, listed under both off and trace it ends up at TRACE.
	 */
	private static void addLoggerLevelRules() {
		addLevelRules(LogConfig.getOffLoggers(), LEVEL_OFF);
		addLevelRules(LogConfig.getErrorLoggers(), LEVEL_ERROR);
		addLevelRules(LogConfig.getWarnLoggers(), LEVEL_WARN);
		addLevelRules(LogConfig.getInfoLoggers(), LEVEL_INFO);
		addLevelRules(LogConfig.getDebugLoggers(), LEVEL_DEBUG);
		addLevelRules(LogConfig.getTraceLoggers(), LEVEL_TRACE);
	}

	private static void addLevelRules(String names, int level) {
		if (names == null) {
			return;
		}
		// Blank entries are skipped, and keys are lowercased to match the lowercased names in
		// lookupLevel.
		String[] arr = names.split("\\,");
		for (int i = 0; i < arr.length; i++) {
			String name = arr[i];
			if (StringUtils.isBlank(name)) {
				continue;
			}
			loggerLevels.put(name.toLowerCase(Locale.ENGLISH), Integer.valueOf(level));
		}
	}
}
