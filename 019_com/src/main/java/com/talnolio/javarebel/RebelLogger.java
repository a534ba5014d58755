package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lightweight logger that hands its messages over to a background writer thread.
 */
public class RebelLogger {
  /**
   * Taken from the package's implementation title; "Test" when the manifest provides none, so
   * PREFIX is then "Test: ".
   */
  public static final String PRODUCT_NAME;
  public static final String PREFIX;

  /**
   * Set once by initialize(). Loggers created before that cannot know their level yet.
   */
  private static volatile boolean initialized = false;
  /**
   * Set when the writer thread fails to start. From then on, loggers with a known level and dump()
   * stop queueing events.
   */
  private static volatile boolean destroyed = false;

  private String name;
  /**
   * Null means the level is not known yet. Every isXxxEnabled() then returns true, and log() fills
   * it in on the first call after initialize().
   */
  private Integer maxLogLevel;

  static {
    String implementationTitle = RebelLogger.class.getPackage().getImplementationTitle();
    PRODUCT_NAME = implementationTitle == null ? "Test" : StringUtils.substringBefore(implementationTitle, " ");
    PREFIX = PRODUCT_NAME + ": ";
  }

  /**
   * The level is taken from the configuration only if initialize() has already run. Otherwise it
   * stays null and is resolved later.
   */
  private RebelLogger(String name) {
    this.name = name;
    if (initialized) {
      maxLogLevel = LogLevels.levelFor(name);
    } else {
      maxLogLevel = null;
    }
  }

  /**
   * Gets a logger using the specified name as the logger name.
   * 
   * @param name
   *          The name to use for the returned logger instance.
   * @return The logger instance.
   */
  public static RebelLogger getInstance(String name) {
    // Creates a new instance on each call. Nothing is cached, so callers should keep the logger
    // they get.
    return new RebelLogger(name);
  }

  /** Indicates error condition. */
  public void error(String message) {
    log(message, (Throwable) null, LogLevels.LEVEL_ERROR, false);
  }

  /** Indicates error condition. */
  public void error(String message, Object... values) {
    final FormattedMessage msg = MessageFormatter.format(message, values);
    log(msg.getMessage(), msg.getThrowable(), LogLevels.LEVEL_ERROR, false);
  }

  /** Indicates error condition. */
  public void error(String message, Throwable exception) {
    log(message, exception, LogLevels.LEVEL_ERROR, false);
  }

  /** Indicates error condition. */
  public void error(Throwable exception) {
    error("", exception);
  }

  /** Indicates warning condition. */
  public void warn(String message) {
    log(message, (Throwable) null, LogLevels.LEVEL_WARN, false);
  }

  /** Indicates warning condition. */
  public void warn(String message, Object... values) {
    final FormattedMessage msg = MessageFormatter.format(message, values);
    log(msg.getMessage(), msg.getThrowable(), LogLevels.LEVEL_WARN, false);
  }

  /** Indicates warning condition. */
  public void warn(String message, Throwable exception) {
    log(message, exception, LogLevels.LEVEL_WARN, false);
  }

  /** Indicates info condition. */
  public void info(String message) {
    log(message, (Throwable) null, LogLevels.LEVEL_INFO, false);
  }

  /** Indicates info condition. */
  public void info(String message, Object... values) {
    final FormattedMessage msg = MessageFormatter.format(message, values);
    log(msg.getMessage(), msg.getThrowable(), LogLevels.LEVEL_INFO, false);
  }

  /** Indicates info condition. */
  public void info(String message, Throwable exception) {
    log(message, exception, LogLevels.LEVEL_INFO, false);
  }

  /** Indicates debug condition. */
  public void debug(String message) {
    log(message, (Throwable) null, LogLevels.LEVEL_DEBUG, false);
  }

  /** Indicates debug condition. */
  public void debug(String message, Object... values) {
    final FormattedMessage msg = MessageFormatter.format(message, values);
    log(msg.getMessage(), msg.getThrowable(), LogLevels.LEVEL_DEBUG, false);
  }

  /** Indicates debug condition. */
  public void debug(String message, Throwable exception) {
    log(message, exception, LogLevels.LEVEL_DEBUG, false);
  }

  /** Indicates trace condition. */
  public void trace(String message) {
    log(message, (Throwable) null, LogLevels.LEVEL_TRACE, false);
  }

  /** Indicates trace condition. */
  public void trace(String message, Object... values) {
    final FormattedMessage msg = MessageFormatter.format(message, values);
    log(msg.getMessage(), msg.getThrowable(), LogLevels.LEVEL_TRACE, false);
  }

  /** Indicates trace condition. */
  public void trace(String message, Throwable exception) {
    log(message, exception, LogLevels.LEVEL_TRACE, false);
  }

  /**
   * True if error enabled, used to avoid overhead of set up the call (e.g. by calculating message).
   */
  public boolean isErrorEnabled() {
    // With no level known yet, this answers true so that early messages are still queued. The
    // writer thread then filters them against the global level.
    return (maxLogLevel == null) || LogLevels.isErrorLevel(maxLogLevel);
  }

  /**
   * True if warn level logs are enabled, used to avoid overhead of set up the call (e.g. by calculating message).
   */
  public boolean isWarnEnabled() {
    return (maxLogLevel == null) || LogLevels.isWarnLevel(maxLogLevel);
  }

  public boolean isInfoEnabled() {
    return (maxLogLevel == null) || LogLevels.isInfoLevel(maxLogLevel);
  }

  public boolean isDebugEnabled() {
    return (maxLogLevel == null) || LogLevels.isDebugLevel(maxLogLevel);
  }

  public boolean isTraceEnabled() {
    // An exact match, which is the same as ">=" because TRACE is the highest level.
    return (maxLogLevel == null) || LogLevels.isTraceLevel(maxLogLevel);
  }

  /** Log error and also print message to stderr (if stdout logging set in settings). */
  public void errorEcho(String message) {
    errorEcho(message, (Throwable) null, false);
  }

  /** Log error and also print message to stdout (if stdout logging set in settings). */
  public void errorEcho(String message, Object... values) {
    final FormattedMessage msg = MessageFormatter.format(message, values);
    logEcho(msg.getMessage(), msg.getThrowable(), LogLevels.LEVEL_ERROR, false);
  }

  /** Log error and also print message to stderr (if stdout logging set in settings). */
  public void errorEcho(String message, Throwable exception) {
    errorEcho(message, exception, false);
  }

  /** Log error and also print message to stderr (if stdout logging set in settings). */
  public void errorEcho(Throwable exception) {
    errorEcho("", exception);
  }

  /**
   * Log as warning and also print message to stdout (if stdout logging set in settings).
   */
  public void warnEcho(String message) {
    logEcho(message, (Throwable) null, LogLevels.LEVEL_WARN, false);
  }

  /**
   * Log as warning and also print message to stdout (if stdout logging set in settings).
   */
  public void warnEcho(String message, Object... values) {
    final FormattedMessage msg = MessageFormatter.format(message, values);
    logEcho(msg.getMessage(), msg.getThrowable(), LogLevels.LEVEL_WARN, false);
  }

  /**
   * Log as warning and also print message to stdout (if stdout logging set in settings).
   */
  public void warnEcho(String message, Throwable exception) {
    logEcho(message, exception, LogLevels.LEVEL_WARN, false);
  }

  /**
   * Log as warning and also print message to stdout (if stdout logging set in settings).
   */
  public void warnEcho(Throwable exception) {
    warnEcho("", exception);
  }

  /**
   * Log as information and also print message to stdout (if stdout logging set in settings).
   */
  public void infoEcho(String message) {
    logEcho(message, (Throwable) null, LogLevels.LEVEL_INFO, false);
  }

  /**
   * Log as information and also print message to stdout (if stdout logging set in settings).
   */
  public void infoEcho(String message, Object... values) {
    final FormattedMessage msg = MessageFormatter.format(message, values);
    logEcho(msg.getMessage(), msg.getThrowable(), LogLevels.LEVEL_INFO, false);
  }

  /**
   * Log as information and also print message to stdout (if stdout logging set in settings).
   */
  public void infoEcho(String message, Throwable exception) {
    logEcho(message, exception, LogLevels.LEVEL_INFO, false);
  }

  /**
   * Log as information and also print message to stdout (if stdout logging set in settings).
   */
  public void infoEcho(Throwable exception) {
    infoEcho("", exception);
  }

  public void traceCrypt(String message) {
    log(message, (Throwable) null, LogLevels.LEVEL_TRACE, true);
  }

  public void dump(String className, byte[] bytes) {
    // Before initialization every dump is queued, and the writer re-applies the class filter
    // later. After a failed start nothing is queued.
    if ((!initialized || LogLevels.matchesFilter(className)) && !destroyed)
      LogQueue.enqueue(new ClassDumpEvent(className, bytes, initialized));
  }

  /**
   * Synchronized and idempotent, so only the first caller starts the writer thread.
   */
  public static synchronized void initialize() {
    if (initialized)
      return;
    initialized = true;
    // When logging is off no writer thread will ever drain the queue, so events queued before
    // initialization are dropped.
    if (LogLevels.isLoggingActive()) {
      try {
        // start the logger thread
        LogWriter.startLogger();
      } catch (Throwable t) {
        System.out.println(PREFIX + "WARN Unable to write log file. This is not fatal. Cause: " + t.getClass().getName() + ": " + t.getMessage());
        // A failed start must not break the host, so only a warning is printed.
        destroyed = true;
      }
    } else
      LogQueue.clear();
  }

  /**
   * Does nothing when both the message and the exception are null. levelConfigured tells the
   * writer whether this logger already checked the level.
   */
  private void log(String message, Throwable exception, int level, boolean isCrypted) {
    if (message == null && exception == null)
      return;
    boolean levelConfigured = maxLogLevel != null;

    if (levelConfigured) {
      // Check for the level checking result as soon as it possible
      if (!LogLevels.isLevelAtLeast(level, maxLogLevel) || destroyed)
        return;
    } else if (initialized) {
      // The first call after initialization resolves the level. This message is still sent with
      // levelConfigured=false, so the writer filters it against the global level.
      maxLogLevel = LogLevels.levelFor(name);
      LogQueue.enqueue(new LogMessageEvent(LogLevels.LEVEL_DEBUG, Thread.currentThread().getName(),
          "Calculated maximum logging level after logger instance creation", "Core-Logger", false, true));
    }

    String str = getMessage(message, exception);
    LogQueue.enqueue(new LogMessageEvent(level, Thread.currentThread().getName(), str, name, isCrypted, levelConfigured));
  }

  private void errorEcho(String message, Throwable exception, boolean isCrypted) {
    if (message == null && exception == null)
      return;

    if (!LogLevels.isEchoAllowed()) {
      final String str = getMessage(message, exception);
      // In this mode the bare message is printed, without a timestamp, prefix or label.
      if (AgentTitleCheck.isLrAgent()) {
        System.err.println(str);
      } else {
        // even if log messages have not been enabled still print error to the standard err
        final String timestamp = getDateFormat().format(new Date());
        final String type = LogLevels.levelLabel(LogLevels.LEVEL_ERROR);
        // Errors reach stderr even when file logging is off; only the quiet setting suppresses
        // them.
        System.err.println(timestamp + " " + PREFIX + type + " " + str);
      }
    }
    log(message, exception, LogLevels.LEVEL_ERROR, isCrypted);
  }

  private void logEcho(String message, Throwable exception, int level, boolean isCrypted) {
    if (message == null && exception == null)
      return;

    if (!LogLevels.isEchoAllowed()) {
      final String str = getMessage(message, exception);
      if (AgentTitleCheck.isLrAgent()) {
        System.out.println(str);
      } else {
        final String timestamp = getDateFormat().format(new Date());
        // INFO echoes carry no label. Other labels are trimmed of their padding, e.g. "WARN "
        // becomes "WARN".
        if (level == LogLevels.LEVEL_INFO) {
          System.out.println(timestamp + " " + PREFIX + str);
        } else {
          final String type = LogLevels.levelLabel(level).trim();
          System.out.println(timestamp + " " + PREFIX + type + " " + str);
        }
      }
    }
    log(message, exception, level, isCrypted);
  }

  /**
   * Builds "message: <stack trace>". An exception alone gives just the trace, and both null gives
   * an empty string.
   */
  private static String getMessage(String message, Throwable exception) {
    StringWriter buf = new StringWriter();
    if (message != null) {
      buf.append(message);
    }
    if (exception != null) {
      if (message != null) {
        buf.append(": ");
      }
      PrintWriter wrt = new PrintWriter(buf, true);
      exception.printStackTrace(wrt);
    }

    return buf.getBuffer().toString();
  }

  private static DateFormat getDateFormat() {
    // A new instance on every call, because SimpleDateFormat is not thread-safe and callers run on
    // any thread.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
  }
  /** Logger behind the static calls (isEnabled/log/echo) of the older runtime classes. */
  private static final RebelLogger CORE = new RebelLogger("Core");

  /** True when info messages of the static calls are logged. */
  public static boolean isEnabled() {
    return CORE.isInfoEnabled();
  }

  /** Logs the message at info level. */
  public static void log(String message) {
    CORE.info(message);
  }

  /** Prints an empty line to the console (unless quiet) and the log. */
  public static void echo() {
    CORE.infoEcho("");
  }

  /** Prints the message to the console (unless quiet) and logs it at info level. */
  public static void echo(String message) {
    CORE.infoEcho(message);
  }
}
