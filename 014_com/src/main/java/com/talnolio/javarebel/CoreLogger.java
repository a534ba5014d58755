/*
 * Each CoreLogger turns calls at five levels into events on the shared LogQueue. The echo variants
 * first print a timestamped line to the console and then queue the same message. The static
 * initialized and destroyed flags are shared by every instance. Until initialize() runs, nothing
 * is filtered and every message is queued. After it, each instance filters against its own level,
 * computed when it is built or on its first log call.
 */
package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CoreLogger {

	/**
	 * Taken from the package manifest's implementation title; when the manifest has none it is
	 * "Test", so PREFIX becomes "Test: ".
	 */
	public static final String PRODUCT_NAME = CoreLogger.class.getPackage().getImplementationTitle() == null ? "Test" : StringUtils.ensureSuffix(CoreLogger.class.getPackage().getImplementationTitle(), " ");
	public static final String PREFIX = PRODUCT_NAME + ": ";

	private static volatile boolean initialized;
	private static volatile boolean destroyed;

	private String name;
	private final String echoLogPrefix;
	/**
	 * Null means the level is not yet known; every isXxxEnabled check then answers true and log()
	 * does no filtering.
	 */
	private Integer maxLogLevel;

	static {
		initialized = false;
    destroyed = false;
	}

  private CoreLogger(String name, boolean isBaseLoader, boolean prefixWithProductName) {
    this.name = name;
    String prefix = "";
    // the logger name is never put into the echo prefix
    boolean withName = false;
    boolean hasName = StringUtils.hasText(name);
    if (withName && hasName)
      prefix = name;
    // With no package title and prefixWithProductName true, the prefix goes from "" to "Test" and
    // then to "Test: "; with it false the prefix stays empty and echo lines carry only date, level
    // and message.
    if (prefixWithProductName) {
      if (StringUtils.hasText(prefix))
        prefix = "-" + prefix;
      prefix = PRODUCT_NAME + prefix;
    }
    if (StringUtils.hasText(prefix))
      prefix = prefix + ": ";
    this.echoLogPrefix = prefix;

    // Loggers made before initialize() leave the level null; log() fills it in on its first call
    // after initialization.
    maxLogLevel = initialized ? LogLevels.levelFor(name) : null;
  }

  public static CoreLogger getInstance(String name) {
    return getInstance(name, false, true);
  }

  public static CoreLogger getInstance(String name, boolean isBaseLoader, boolean prefixWithProductName) {
		return new CoreLogger(name, isBaseLoader, prefixWithProductName);
	}

	public void error(String msg) {
		log(msg, null, LogLevels.LEVEL_ERROR, false);
	}

	public void error(String msg, Object... args) {
		FormattedMessage fm = MessageFormatter2.format(msg, args);
		log(fm.getMessage(), fm.getThrowable(), LogLevels.LEVEL_ERROR, false);
	}

	public void error(String msg, Throwable t) {
		log(msg, t, LogLevels.LEVEL_ERROR, false);
	}

	/**
	 * Passing "" rather than null makes getMessage put ": " before the stack trace.
	 */
	public void error(Throwable t) {
		error("", t);
	}

	public void warn(String msg) {
		log(msg, null, LogLevels.LEVEL_WARN, false);
	}

	public void warn(String msg, Object... args) {
		FormattedMessage fm = MessageFormatter2.format(msg, args);
		log(fm.getMessage(), fm.getThrowable(), LogLevels.LEVEL_WARN, false);
	}

	public void warn(String msg, Throwable t) {
		log(msg, t, LogLevels.LEVEL_WARN, false);
	}

	public void info(String msg) {
		log(msg, null, LogLevels.LEVEL_INFO, false);
	}

	public void info(String msg, Object... args) {
		FormattedMessage fm = MessageFormatter2.format(msg, args);
		log(fm.getMessage(), fm.getThrowable(), LogLevels.LEVEL_INFO, false);
	}

	public void info(String msg, Throwable t) {
		log(msg, t, LogLevels.LEVEL_INFO, false);
	}

	public void debug(String msg) {
		log(msg, null, LogLevels.LEVEL_DEBUG, false);
	}

	public void debug(String msg, Object... args) {
		FormattedMessage fm = MessageFormatter2.format(msg, args);
		log(fm.getMessage(), fm.getThrowable(), LogLevels.LEVEL_DEBUG, false);
	}

	public void debug(String msg, Throwable t) {
		log(msg, t, LogLevels.LEVEL_DEBUG, false);
	}

	public void trace(String msg) {
		log(msg, null, LogLevels.LEVEL_TRACE, false);
	}

	public void trace(String msg, Object... args) {
		FormattedMessage fm = MessageFormatter2.format(msg, args);
		log(fm.getMessage(), fm.getThrowable(), LogLevels.LEVEL_TRACE, false);
	}

	public void trace(String msg, Throwable t) {
		log(msg, t, LogLevels.LEVEL_TRACE, false);
	}

	/**
	 * A level of WARN (3), for example, enables error and warn but not info, debug or trace.
	 */
	public boolean isErrorEnabled() {
		return maxLogLevel == null || LogLevels.isErrorLevel(maxLogLevel);
	}

	public boolean isWarnEnabled() {
		return maxLogLevel == null || LogLevels.isWarnLevel(maxLogLevel);
	}

	public boolean isInfoEnabled() {
		return maxLogLevel == null || LogLevels.isInfoLevel(maxLogLevel);
	}

	public boolean isDebugEnabled() {
		return maxLogLevel == null || LogLevels.isDebugLevel(maxLogLevel);
	}

	public boolean isTraceEnabled() {
		return maxLogLevel == null || LogLevels.isTraceLevel(maxLogLevel);
	}

	public void errorEcho(String msg) {
		errorEcho(msg, null, false);
	}

	public void errorEcho(String msg, Object... args) {
		FormattedMessage fm = MessageFormatter2.format(msg, args);
		logEcho(fm.getMessage(), fm.getThrowable(), LogLevels.LEVEL_ERROR, false);
	}

	public void errorEcho(String msg, Throwable t) {
		errorEcho(msg, t, false);
	}

	public void errorEcho(Throwable t) {
		errorEcho("", t);
	}

	public void warnEcho(String msg) {
		logEcho(msg, null, LogLevels.LEVEL_WARN, false);
	}

	public void warnEcho(String msg, Object... args) {
		FormattedMessage fm = MessageFormatter2.format(msg, args);
		logEcho(fm.getMessage(), fm.getThrowable(), LogLevels.LEVEL_WARN, false);
	}

	public void warnEcho(String msg, Throwable t) {
		logEcho(msg, t, LogLevels.LEVEL_WARN, false);
	}

	public void warnEcho(Throwable t) {
		warnEcho("", t);
	}

	public void infoEcho(String msg) {
		logEcho(msg, null, LogLevels.LEVEL_INFO, false);
	}

	public void infoEcho(String msg, Object... args) {
		FormattedMessage fm = MessageFormatter2.format(msg, args);
		logEcho(fm.getMessage(), fm.getThrowable(), LogLevels.LEVEL_INFO, false);
	}

	public void infoEcho(String msg, Throwable t) {
		logEcho(msg, t, LogLevels.LEVEL_INFO, false);
	}

	public void infoEcho(Throwable t) {
		infoEcho("", t);
	}

	public void traceCrypt(String msg) {
		log(msg, null, LogLevels.LEVEL_TRACE, true);
	}

	public void dump(String term, byte[] dump) {
		// once initialized only filtered terms are dumped, and nothing after the log is destroyed
		if ((initialized && !LogLevels.matchesFilter(term)) || destroyed) {
			return;
		}

		// The initialized flag becomes the event's fileReady value, so dumps queued before
		// initialize() carry false.
		LogQueue.enqueue(new DumpEvent(term, dump, initialized));
	}

	/**
	 * Repeated calls return at the first check; synchronized keeps two threads from both starting
	 * the file logger.
	 */
	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		// only start logging, if needed...
		if (LogLevels.isLoggingActive()) {
			try {
				FileLoggerThread.startLogger();
			} catch (Throwable t) {
				// all we can do is to print this and ignore logging altogether in this instance...
				System.out.println(PREFIX + "WARN Unable to write log file. This is not fatal. Cause: " + t.getClass().getName() + ": " + t.getMessage());
				if (LogLevels.isEnabledAt(LogLevels.LEVEL_TRACE)) {
					t.printStackTrace();
				}
				// From here on log() drops messages for loggers whose level is known, and dump()
				// drops all dumps.
				destroyed = true;
			}
		} else {
			// Discards events queued before initialization, since no file logger was started to
			// write them.
			LogQueue.clear();
		}
	}

	private void log(String msg, Throwable t, int logLevel, boolean isEncrypted) {
		if (msg == null && t == null) {
			return;
		}

		boolean levelCalculated = maxLogLevel != null;

		if (levelCalculated) {
			// isLevelAtLeast(logLevel, maxLogLevel) holds when maxLogLevel >= logLevel; with a max
			// of INFO (4), a DEBUG (5) message returns here while WARN (3) goes on.
			if (!LogLevels.isLevelAtLeast(logLevel, maxLogLevel) || destroyed) {
				return;
			}
		} else if (initialized) {
			// The first call after initialize() computes the level and queues a DEBUG note about
			// it, but this message is still queued unfiltered, with levelCalculated false.
			maxLogLevel = LogLevels.levelFor(name);
			LogQueue.enqueue(new MessageEvent(LogLevels.LEVEL_DEBUG, Thread.currentThread().getName(), "Calculated maximum logging level after logger instance creation", "Core-Logger", false, true));
		}

		msg = getMessage(msg, t);
			
		LogQueue.enqueue(new MessageEvent(logLevel, Thread.currentThread().getName(), msg, name, isEncrypted, levelCalculated));
	}

	private void errorEcho(String msg, Throwable t, boolean isEncrypted) {
		if (msg == null && t == null) {
			return;
		}

		if (canEcho()) {
			String message = getMessage(msg, t);
			String date = getDateFormat().format(new Date());
			String level = LogLevels.levelLabel(LogLevels.LEVEL_ERROR) + " ";
			System.err.println(date + " " + echoLogPrefix + level + message);
		}

		log(msg, t, LogLevels.LEVEL_ERROR, isEncrypted);
	}

	private void logEcho(String msg, Throwable t, int logLevel, boolean isEncrypted) {
		if (msg == null && t == null) {
			return;
		}

		if (canEcho()) {
			String message = getMessage(msg, t);
			String date = getDateFormat().format(new Date());
			// INFO echoes carry no level label; other levels use the trimmed label plus one space,
			// so the padded "WARN " label prints with exactly one space.
			if (logLevel == LogLevels.LEVEL_INFO) {
				System.out.println(date + " " + echoLogPrefix + message);
			} else {
				String level = LogLevels.levelLabel(logLevel).trim() + " ";
				System.out.println(date + " " + echoLogPrefix + level + message);
			}
		}

		log(msg, t, logLevel, isEncrypted);
	}

	/**
	 * isEchoAllowed() is the negation of LogSettings.isStdoutEnabled(), so echo lines print only
	 * when stdout is enabled there.
	 */
	private boolean canEcho() {
		return !LogLevels.isEchoAllowed();
	}

	/**
	 * ("done", null) returns "done"; ("failed", e) returns "failed: " followed by e's stack trace;
	 * (null, e) returns only the stack trace.
	 */
	private static String getMessage(String msg, Throwable t) {
		if (msg != null && t == null) {
			return msg;
		} else {
			StringWriter sw = new StringWriter();
			if (msg != null) {
				sw.append(msg);
			}
			if (t != null) {
				if (msg != null) {
					sw.append(": ");
				}
				t.printStackTrace(new PrintWriter(sw, true));
			}
			StringBuffer sb = sw.getBuffer();
			return sb.toString();
		}
	}

	private static DateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	}

}
