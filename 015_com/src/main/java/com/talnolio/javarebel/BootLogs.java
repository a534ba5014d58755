/*
 * Turns level-specific logging calls into requests queued on LogEventQueue, with console echo
 * variants that print to stdout or stderr before logging. Each instance holds a name, an optional
 * fixed level and an appender array. The maximum level is resolved in the constructor when
 * initialize() has already run; otherwise it stays null and the first log() call after
 * initialization resolves it. Text passes through getMessage, which can add a caller location or a
 * stack trace, and is then queued together with the instance's appenders. initialize() starts the
 * writer thread once; if starting fails, destroyed is set, and after that dumps and level-resolved
 * log calls are dropped.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BootLogs {
	/**
	 * Set once in the static block: "Test" when the plugin config gives no name, otherwise the
	 * name with its separators normalized to single spaces.
	 */
	public static final String PRODUCT_NAME;
	public static final FileLogger DEFAULT_APPENDER = new FileLogger();
	/**
	 * Shares the single DEFAULT_APPENDER; LogWriterThread.startLogger starts every appender in
	 * this array before the writer thread runs.
	 */
	static final LogAppender[] DEFAULT_APPENDERS = new LogAppender[] {DEFAULT_APPENDER};
	/**
	 * Replaces a null appender array in the constructor, so the appenders field is never null.
	 */
	private static final LogAppender[] EMPTY_APPENDERS = new LogAppender[0];

	public static final String PREFIX;

	static {
		String productName = PluginConfig.getProductName();
		PRODUCT_NAME = productName == null
			? "Test"
			: StringUtils.normalizeSeparators(productName, " ");
		// Used by static console output such as the warning in initialize(), where no instance
		// prefix is available.
		PREFIX = PRODUCT_NAME + ": ";
	}

	private final String echoLogPrefix;
	/**
	 * Per-thread short name read by currentThreadName, which turns any failure of get() into null.
	 */
	private static final ThreadLocal<String> shorThreadName = new ThreadIdLocal();
	/**
	 * Set to true only inside the synchronized initialize(); it is read without a lock, which is
	 * why it is volatile.
	 */
	private static volatile boolean initialized = false;
	/**
	 * Set only when the writer thread fails to start, and nothing here clears it again.
	 */
	private static volatile boolean destroyed = false;
	/**
	 * Null means the level is not resolved yet; while it is null every is*Enabled method returns
	 * true and log() does no level check.
	 */
	private Integer effectiveMaxLevel;
	private final String name;
	private final Integer logLevel;
	private final boolean echoPrefix;
	private final LogAppender[] appenders;

	protected BootLogs(String name, boolean echoPrefix, Integer logLevel, LogAppender[] appenders) {
		if (appenders == null) {
			appenders = EMPTY_APPENDERS;
		}
		this.name = name;
		this.logLevel = logLevel;
		this.appenders = appenders;
		this.echoPrefix = echoPrefix;
		boolean hasName = StringUtils.hasText(name);
		// Example: with PRODUCT_NAME "Test", name "core" and echoPrefix true this is "Test-core:
		// "; with echoPrefix false or a blank name it is "Test: ".
		this.echoLogPrefix = PRODUCT_NAME + (echoPrefix && hasName ? "-" + name : "") + ": ";
		// An explicit logLevel wins; otherwise the level configured for the name is looked up.
		// Before initialization the field stays null until log() resolves it.
		if (initialized) {
			this.effectiveMaxLevel = logLevel != null ? logLevel.intValue() : LogLevels.levelFor(name);
		} else {
			this.effectiveMaxLevel = null;
		}
	}

	public String getName() {
		return name;
	}

	public Integer getLogLevel() {
		return logLevel;
	}

	public boolean isEchoPrefix() {
		return echoPrefix;
	}

	public LogAppender[] getAppenders() {
		return appenders;
	}

	public static BootLogs getInstance(String name) {
		return getInstance(name, false, null, DEFAULT_APPENDERS);
	}

	public static BootLogs getInstance(String name, boolean echoPrefix) {
		return getInstance(name, echoPrefix, null, DEFAULT_APPENDERS);
	}

	/**
	 * Because a non-null level is passed, the per-name lookup is never consulted, so this logger
	 * stays at INFO whatever the configured rules say.
	 */
	public static BootLogs getInfoInstance(String name, LogAppender[] appenders) {
		return new BootLogs(name, false, LogLevels.LEVEL_INFO, appenders);
	}

	public static BootLogs getInstance(String name, boolean echoPrefix, Integer logLevel, LogAppender[] appenders) {
		return new BootLogs(name, echoPrefix, logLevel, appenders);
	}

	public static File getDefaultLogFile() {
		return DEFAULT_APPENDER.getLogFile();
	}

	public static String getConfiguredLogLevel() {
		return LogLevels.levelLabel(LogLevels.levelFor(""));
	}

	public static boolean isEnabled() {
		return LogLevels.isLoggingActive();
	}

	public void error(String message) {
		log(message, null, LogLevels.LEVEL_ERROR, false);
	}

	public void error(String message, Object... args) {
		// The early return only applies once the level is resolved; before that the message is
		// always formatted and log() decides what to do with it.
		if (effectiveMaxLevel != null && !isErrorEnabled()) {
			return;
		}
		FormattedMessage logMessage = MessageFormatter.format(message, args);
		log(logMessage.getMessage(), logMessage.getThrowable(), LogLevels.LEVEL_ERROR, false);
	}

	public void error(String message, Throwable t) {
		log(message, t, LogLevels.LEVEL_ERROR, false);
	}

	public void error(Throwable t) {
		// Passing "" instead of null makes getMessage emit ": " before the stack trace, unlike
		// errorEcho(Throwable), which passes null and prints the trace alone.
		error("", t);
	}

	public void warn(String message) {
		log(message, null, LogLevels.LEVEL_WARN, false);
	}

	public void warn(String message, Object... args) {
		if (effectiveMaxLevel != null && !isWarnEnabled()) {
			return;
		}
		FormattedMessage logMessage = MessageFormatter.format(message, args);
		log(logMessage.getMessage(), logMessage.getThrowable(), LogLevels.LEVEL_WARN, false);
	}

	public void warn(String message, Throwable t) {
		log(message, t, LogLevels.LEVEL_WARN, false);
	}

	public void info(String message) {
		log(message, null, LogLevels.LEVEL_INFO, false);
	}

	public void info(String message, Object... args) {
		if (effectiveMaxLevel != null && !isInfoEnabled()) {
			return;
		}
		FormattedMessage logMessage = MessageFormatter.format(message, args);
		log(logMessage.getMessage(), logMessage.getThrowable(), LogLevels.LEVEL_INFO, false);
	}

	public void info(String message, Throwable t) {
		log(message, t, LogLevels.LEVEL_INFO, false);
	}

	public void debug(String message) {
		log(message, null, LogLevels.LEVEL_DEBUG, false);
	}

	public void debug(String message, Object... args) {
		if (effectiveMaxLevel != null && !isDebugEnabled()) {
			return;
		}
		FormattedMessage logMessage = MessageFormatter.format(message, args);
		log(logMessage.getMessage(), logMessage.getThrowable(), LogLevels.LEVEL_DEBUG, false);
	}

	public void debug(String message, Throwable t) {
		log(message, t, LogLevels.LEVEL_DEBUG, false);
	}

	public void trace(String message) {
		log(message, null, LogLevels.LEVEL_TRACE, false);
	}

	public void trace(String message, Object... args) {
		if (effectiveMaxLevel != null && !isTraceEnabled()) {
			return;
		}
		FormattedMessage logMessage = MessageFormatter.format(message, args);
		log(logMessage.getMessage(), logMessage.getThrowable(), LogLevels.LEVEL_TRACE, false);
	}

	public void trace(String message, Throwable t) {
		log(message, t, LogLevels.LEVEL_TRACE, false);
	}

	public boolean isErrorEnabled() {
		return effectiveMaxLevel == null || LogLevels.isErrorLevel(effectiveMaxLevel.intValue());
	}

	public boolean isWarnEnabled() {
		return effectiveMaxLevel == null || LogLevels.isWarnLevel(effectiveMaxLevel.intValue());
	}

	public boolean isInfoEnabled() {
		return effectiveMaxLevel == null || LogLevels.isInfoLevel(effectiveMaxLevel.intValue());
	}

	public boolean isDebugEnabled() {
		return effectiveMaxLevel == null || LogLevels.isDebugLevel(effectiveMaxLevel);
	}

	public boolean isTraceEnabled() {
		return effectiveMaxLevel == null || LogLevels.isTraceLevel(effectiveMaxLevel);
	}

	/**
	 * The echo variants print to the console whenever canEcho allows, whatever the logger's level,
	 * and then go through the normal level-checked log().
	 */
	public void errorEcho(String message) {
		errorEcho(message, (Throwable)null, false);
	}

	public void errorEcho(String message, Object... args) {
		FormattedMessage logMessage = MessageFormatter.format(message, args);
		logEcho(logMessage.getMessage(), logMessage.getThrowable(), LogLevels.LEVEL_ERROR, false);
	}

	public void errorEcho(String message, Throwable t) {
		errorEcho(message, t, false);
	}

	public void errorEcho(Throwable t) {
		errorEcho(null, t);
	}

	public void warnEcho(String message) {
		logEcho(message, (Throwable)null, LogLevels.LEVEL_WARN, false);
	}

	public void warnEcho(String message, Object... args) {
		FormattedMessage logMessage = MessageFormatter.format(message, args);
		logEcho(logMessage.getMessage(), logMessage.getThrowable(), LogLevels.LEVEL_WARN, false);
	}

	public void warnEcho(String message, Throwable t) {
		logEcho(message, t, LogLevels.LEVEL_WARN, false);
	}

	public void warnEcho(Throwable t) {
		warnEcho(null, t);
	}

	public void infoEcho(String message) {
		logEcho(message, (Throwable)null, LogLevels.LEVEL_INFO, false);
	}

	public void infoEcho(String message, Object... args) {
		FormattedMessage logMessage = MessageFormatter.format(message, args);
		logEcho(logMessage.getMessage(), logMessage.getThrowable(), LogLevels.LEVEL_INFO, false);
	}

	public void infoEcho(String message, Throwable t) {
		logEcho(message, t, LogLevels.LEVEL_INFO, false);
	}

	public void infoEcho(Throwable t) {
		infoEcho(null, t);
	}

	/**
	 * Identical to trace(String) except that encrypt=true is carried in the queued TextLogRequest.
	 */
	public void traceCrypt(String message) {
		log(message, null, LogLevels.LEVEL_TRACE, true);
	}

	public void dump(String name, byte[] data) {
		// Before initialization every dump is queued unless logging is destroyed; afterwards only
		// names LogLevels.matchesFilter accepts are queued.
		if (initialized && !LogLevels.matchesFilter(name) || destroyed) {
			return;
		}
		// The last argument records whether the dump was queued after initialization.
		LogEventQueue.enqueue(new BytesLogRequest(appenders, name, data, initialized));
	}

	/**
	 * Skips the name filter that dump() applies, but still drops everything before initialize() or
	 * after a failed start.
	 */
	public void dumpUnchecked(String name, byte[] data) {
		if (!initialized || destroyed) {
			return; // Log only after initialization
		}
		LogEventQueue.enqueue(new BytesLogRequest(appenders, name, data, true));
	}

	/**
	 * Synchronized check-and-set, so only the first call starts the writer. initialized is set
	 * before startLogger, so a failed start is not retried; destroyed records the failure instead.
	 */
	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		try {
			LogWriterThread.startLogger();
		}
		catch (Throwable t) {
			System.out.println(PREFIX + "WARN Unable to write log file. This is not fatal. Cause: " + t.getClass().getName() + ": " + t.getMessage());
			// The full stack trace is printed only when the configured level reaches TRACE;
			// otherwise the one-line warning above is all that appears.
			if (LogLevels.isEnabledAt(LogLevels.LEVEL_TRACE)) {
				t.printStackTrace();
			}
			destroyed = true;
		}
	}

	/**
	 * Drops the call when both message and throwable are null. With a resolved level, the message
	 * is checked against that level and dropped after a failed start. With an unresolved level
	 * after initialization, the level is resolved here and a DEBUG note is queued first. Before
	 * initialization the message is queued unchecked.
	 */
	private void log(String message, Throwable t, int logLevel, boolean encrypt) {
		if (message == null && t == null) {
			return;
		}
		boolean hasMax = effectiveMaxLevel != null;
		if (hasMax) {
			if (!LogLevels.isLevelAtLeast(logLevel, effectiveMaxLevel.intValue())) {
				return;
			}
			if (destroyed) {
				return;
			}
		}
		else {
			if (initialized) {
				effectiveMaxLevel = this.logLevel != null ? this.logLevel.intValue() : LogLevels.levelFor(name);
				// The note is queued under the fixed name "Core-Logger" with hasMax true, while
				// the triggering message below is queued with hasMax false.
				LogEventQueue.enqueue(new TextLogRequest(
					appenders,
					LogLevels.LEVEL_DEBUG,
					currentThreadName(),
					"Calculated maximum logging level after logger instance creation",
					"Core-Logger",
					false, true
				));
			}
		}
		String str = getMessage(message, t);
		// hasMax reflects the state at entry to this call, so the call that triggers level
		// resolution still marks its own message as unresolved.
		LogEventQueue.enqueue(new TextLogRequest(appenders, logLevel, currentThreadName(), str, name, encrypt, hasMax));
	}

	private static String currentThreadName() {
		// After initialization the thread-name setting is read from ConfigProperties on every
		// call; before initialization a name is always attempted.
		if (initialized && !LogConfig.getThreadNameSetting(true))
			return null;
		try {
			return shorThreadName.get();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Writes an <em>error</em> message to stderr if echoing is enabled, and to the log.
	 */
	private void errorEcho(String message, Throwable t, boolean encrypt) {
		if (message == null && t == null) {
			return;
		}
		// Errors echo to stderr with the level label, while logEcho writes every level to stdout.
		if (canEcho()) {
			String str = getMessage(message, t);
			String ts = getDateFormat().format(new Date());
			String level = LogLevels.levelLabel(LogLevels.LEVEL_ERROR) + " ";
			System.err.println(ts + " " + echoLogPrefix + level + str);
		}
		log(message, t, LogLevels.LEVEL_ERROR, encrypt);
	}

	/**
	 * Logs a message with the specified log level and outputs to stdout if enabled.
	 */
	private void logEcho(String message, Throwable t, int logLevel, boolean encrypt) {
		if (message == null && t == null) {
			return;
		}
		if (canEcho()) {
			String str = getMessage(message, t);
			String ts = getDateFormat().format(new Date());
			// INFO lines are echoed without a label; any other level inserts its trimmed label and
			// a space, for example "... Test: WARN msg".
			if (logLevel == LogLevels.LEVEL_INFO) {
				System.out.println(ts + " " + echoLogPrefix + str);
			}
			else {
				String level = LogLevels.levelLabel(logLevel).trim() + " ";
				System.out.println(ts + " " + echoLogPrefix + level + str);
			}
		}
		log(message, t, logLevel, encrypt);
	}

	private static boolean canEcho() {
		return !LogLevels.isEchoAllowed();
	}

	/**
	 * Returns a plain message unchanged when it has no "{line}" marker and there is no throwable.
	 * Otherwise it builds the text in a StringWriter: an optional location, the message, then ": "
	 * and the stack trace when a throwable is given. A null message with a throwable yields the
	 * trace alone.
	 */
	private static String getMessage(String prefix, Throwable t) {
		if (prefix != null && !prefix.startsWith("{line}") && t == null) {
			return prefix;
		}
		StringWriter str = new StringWriter();
		if (prefix != null) {
			if (prefix.startsWith("{line}")) {
				StackTraceElement[] stack = new Throwable().getStackTrace();
				for (int i = 1; i < stack.length; i++) {
					if (stack[i].getClassName().indexOf("zeroturnaround") == -1) {
						str.append(stack[i].getClassName()).append('.').append(stack[i].getMethodName());
						str.append(":" + stack[i].getLineNumber());
						break;
					}
				}
				// Removes the 6-character "{line}" marker and keeps the rest of the message after
				// the location.
				str.append(prefix.substring(6));
			}
			else {
				str.append(prefix);
			}
		}
		if (t != null) {
			if (prefix != null) {
				str.append(": ");
			}
			t.printStackTrace(new PrintWriter(str, true));
		}
		return str.getBuffer().toString();
	}

	private static DateFormat getDateFormat() {
		// A new instance is made on each call, so no SimpleDateFormat (which is not thread-safe)
		// is shared between logging threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	}
}
