/*
 * Reads each logging setting from ConfigProperties once, when the class loads, and serves it
 * through static getters. Later changes to the properties are therefore not seen, except by
 * getThreadNameSetting, which queries on every call. Defaults apply when a key is absent: level
 * "info", stdout and show-plugins on, trace, lock, append, timestamp and perf off, and the
 * per-level logger lists empty. LogLevels parses the level string and the logger lists into its
 * own rules.
 */
package com.talnolio.javarebel;

public class LogConfig implements LogSettingKeys {

	private static boolean lockEnabled = ConfigProperties.getBoolean(LOCK_KEY, false);
	private static final String logFile = ConfigProperties.getString(FILE_KEY);
	/**
	 * The raw string is interpreted by LogLevels: a level word, "all", or a comma-separated list
	 * of name prefixes.
	 */
	private static final String logLevelSetting = ConfigProperties.getString(LOG_KEY, "info");
	private static final boolean stdoutEnabled = ConfigProperties.getBoolean(STDOUT_KEY, true);
	private static final boolean traceEnabled = ConfigProperties.getBoolean(TRACE_KEY, false);
	private static final boolean showPlugins = ConfigProperties.getBoolean(SHOW_PLUGINS_KEY, true);
	private static final boolean minimizeBanner = ConfigProperties.getBoolean(MINIMIZE_BANNER_KEY, false);
	private static boolean appendEnabled = ConfigProperties.getBoolean(APPEND_KEY, false);
	private static boolean timestampEnabled = ConfigProperties.getBoolean(TIMESTAMP_KEY, false);
	/**
	 * Each list is a comma-separated set of name prefixes; the empty default adds no rule for that
	 * level.
	 */
	private static final String offLoggers = ConfigProperties.getString(LOGGERS_OFF_KEY, "");
	private static final String errorLoggers = ConfigProperties.getString(LOGGERS_ERROR_KEY, "");
	private static final String warnLoggers = ConfigProperties.getString(LOGGERS_WARN_KEY, "");
	private static final String infoLoggers = ConfigProperties.getString(LOGGERS_INFO_KEY, "");
	private static final String debugLoggers = ConfigProperties.getString(LOGGERS_DEBUG_KEY, "");
	private static final String traceLoggers = ConfigProperties.getString(LOGGERS_TRACE_KEY, "");
	private static final boolean perfEnabledSetting = ConfigProperties.getBoolean(PERF_KEY, false);
	private static final boolean perfOnExit = ConfigProperties.getBoolean(PERF_ON_EXIT_KEY, false);
	/**
	 * The setting is given in seconds and stored in milliseconds, for example 30 becomes 30000;
	 * the default 0 stays 0.
	 */
	private static final long dumpStackMillis = ConfigProperties.getLong(DUMP_STACK_TRACES_KEY, 0L) * 1000L;

	public static String getLogFile() {
		return logFile;
	}

	public static boolean isLockEnabled() {
		return lockEnabled;
	}

	public static boolean isAppendEnabled() {
		return appendEnabled;
	}

	public static String getLogLevelSetting() {
		return logLevelSetting;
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

	public static boolean isMinimizeBanner() {
		return minimizeBanner;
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

	public static boolean isTimestampEnabled() {
		return timestampEnabled;
	}

	/**
	 * Unlike the other getters, this reads the property each time and falls back to the caller's
	 * default when it is absent.
	 */
	public static boolean getThreadNameSetting(boolean defaultValue) {
		return ConfigProperties.getBoolean(THREAD_NAME_KEY, defaultValue);
	}

	public static boolean isPerfEnabled() {
		return perfEnabledSetting;
	}

	public static boolean isPerfOnExit() {
		return perfOnExit;
	}

	public static long getDumpStackMillis() {
		return dumpStackMillis;
	}
}
