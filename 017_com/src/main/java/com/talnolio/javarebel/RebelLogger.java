/*
 * Front end for logging: each instance formats messages, may echo them to the console, and
 * enqueues LogRecord or DumpTask entries on LogQueue for the writer started by initialize. A
 * logger created before initialize has no cached level, so it reports every level as enabled and
 * queues everything. Its first log call after initialize resolves its level through
 * LogLevels.levelFor, and later level checks use that cached value. A failed writer start sets
 * destroyed, which silences level-checked records and dumps.
 */
package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Main logging class.
 */
public class RebelLogger {
  static Class rebelLoggerClass;

  public static final String PRODUCT_NAME;
  
  public static final String PREFIX;
  
  static {
    // Obtains this class object as the component type of an empty RebelLogger array, caching it in
    // rebelLoggerClass.
    Class cl = rebelLoggerClass;
    if (cl == null) {
      rebelLoggerClass = cl = (new RebelLogger[0]).getClass().getComponentType();
    }
    final String title = cl.getPackage().getImplementationTitle();
    // The package's Implementation-Title from its manifest names the product, with a trailing
    // space stripped; when it is absent the name is "Test".
    PRODUCT_NAME = (title == null ? "Test" : StringUtils.stripSuffix(title, " "));

    PREFIX = PRODUCT_NAME + ": ";
  }

  private final String echoLogPrefix;
  
  /**
   * Set once by initialize; before that, loggers queue records without any level check.
   */
  private static volatile boolean initialized = false;

  /**
   * Set when the log writer fails to start; dumps and level-checked records are then dropped.
   */
  private static volatile boolean destroyed = false;

  private String name;

  /**
   * This logger's level ceiling, or null until it is resolved after initialization; while it is
   * null, every is*Enabled method returns true.
   */
  private Integer maxLogLevel;

  private RebelLogger(String name, boolean addLoggerNameToOutput) {
    this.name = name;
    boolean hasName = StringUtils.hasText(name);
    // Console prefix: product "Test", name "Core" and addLoggerNameToOutput true give "Test-Core:
    // "; any other combination gives "Test: ".
    echoLogPrefix = PRODUCT_NAME + ((addLoggerNameToOutput && hasName) ? "-" + name : "") + ": ";
    if (initialized) {
      // Cache maximum log level of current logger so that it is resolved only once.
      this.maxLogLevel = BoxedNumbers.box(LogLevels.levelFor(name));
    } else {
      maxLogLevel = null;
    }
  }

  public static RebelLogger getInstance(String name) {
    return getInstance(name, false);
  }

  public static RebelLogger getInstance(String name, boolean logName) {
    // Creates a new instance on every call; instances are not cached by name.
    return new RebelLogger(name, logName);
  }

  public void error(String message) {
    log(message, null, LogLevels.LOG_LEVEL_ERROR, false);
  }

  public void error(String message, Object[] args) {
    FormattedMessage fm = MessageFormatter.format(message, args);
    log(fm.getMessage(), fm.getThrowable(), LogLevels.LOG_LEVEL_ERROR, false);
  }

  public void error(String message, Throwable cause) {
    log(message, cause, LogLevels.LOG_LEVEL_ERROR, false);
  }

  public void error(Throwable cause) {
    error("", cause);
  }

  public void warn(String message) {
    log(message, null, LogLevels.LOG_LEVEL_WARN, false);
  }

  public void warn(String message, Object[] args) {
    FormattedMessage fm = MessageFormatter.format(message, args);
    log(fm.getMessage(), fm.getThrowable(), LogLevels.LOG_LEVEL_WARN, false);
  }

  public void warn(String message, Throwable cause) {
    log(message, cause, LogLevels.LOG_LEVEL_WARN, false);
  }

  public void info(String message) {
    log(message, null, LogLevels.LOG_LEVEL_INFO, false);
  }

  public void info(String message, Object[] args) {
    FormattedMessage fm = MessageFormatter.format(message, args);
    log(fm.getMessage(), fm.getThrowable(), LogLevels.LOG_LEVEL_INFO, false);
  }

  public void info(String message, Throwable cause) {
    log(message, cause, LogLevels.LOG_LEVEL_INFO, false);
  }

  public void debug(String message) {
    log(message, null, LogLevels.LOG_LEVEL_DEBUG, false);
  }

  public void debug(String message, Object[] args) {
    FormattedMessage fm = MessageFormatter.format(message, args);
    log(fm.getMessage(), fm.getThrowable(), LogLevels.LOG_LEVEL_DEBUG, false);
  }

  public void debug(String message, Throwable cause) {
    log(message, cause, LogLevels.LOG_LEVEL_DEBUG, false);
  }

  public void trace(String message) {
    log(message, null, LogLevels.LOG_LEVEL_TRACE, false);
  }

  public void trace(String message, Object[] args) {
    FormattedMessage fm = MessageFormatter.format(message, args);
    log(fm.getMessage(), fm.getThrowable(), LogLevels.LOG_LEVEL_TRACE, false);
  }

  public void trace(String message, Throwable cause) {
    log(message, cause, LogLevels.LOG_LEVEL_TRACE, false);
  }

  public boolean isErrorEnabled() {
    return maxLogLevel == null || LogLevels.isErrorEnabled(maxLogLevel.intValue());
  }

  public boolean isWarnEnabled() {
    return maxLogLevel == null || LogLevels.isWarnEnabled(maxLogLevel.intValue());
  }

  public boolean isInfoEnabled() {
    return maxLogLevel == null || LogLevels.isInfoEnabled(maxLogLevel.intValue());
  }

  public boolean isDebugEnabled() {
    return maxLogLevel == null || LogLevels.isDebugEnabled(maxLogLevel);
  }

  public boolean isTraceEnabled() {
    return maxLogLevel == null || LogLevels.isTraceEnabled(maxLogLevel);
  }

  public void errorEcho(String message) {
    // The one-argument and Throwable variants route to the private errorEcho, which prints to
    // System.err. The Object[] form goes through logEcho instead and prints to System.out.
    errorEcho(message, null, false);
  }

  public void errorEcho(String message, Object[] args) {
    FormattedMessage fm = MessageFormatter.format(message, args);
    logEcho(fm.getMessage(), fm.getThrowable(), LogLevels.LOG_LEVEL_ERROR, false);
  }

  public void errorEcho(String message, Throwable cause) {
    errorEcho(message, cause, false);
  }

  public void errorEcho(Throwable cause) {
    errorEcho("", cause);
  }

  public void warnEcho(String message) {
    logEcho(message, null, LogLevels.LOG_LEVEL_WARN, false);
  }

  public void warnEcho(String message, Object[] args) {
    FormattedMessage fm = MessageFormatter.format(message, args);
    logEcho(fm.getMessage(), fm.getThrowable(), LogLevels.LOG_LEVEL_WARN, false);
  }

  public void warnEcho(String message, Throwable cause) {
    logEcho(message, cause, LogLevels.LOG_LEVEL_WARN, false);
  }

  public void warnEcho(Throwable cause) {
    warnEcho("", cause);
  }

  public void infoEcho(String message) {
    logEcho(message, null, LogLevels.LOG_LEVEL_INFO, false);
  }

  public void infoEcho(String message, Object[] args) {
    FormattedMessage fm = MessageFormatter.format(message, args);
    logEcho(fm.getMessage(), fm.getThrowable(), LogLevels.LOG_LEVEL_INFO, false);
  }

  public void infoEcho(String message, Throwable cause) {
    logEcho(message, cause, LogLevels.LOG_LEVEL_INFO, false);
  }

  public void infoEcho(Throwable cause) {
    infoEcho("", cause);
  }

  public void traceCrypt(String message) {
    // The last argument marks the queued record as encrypted.
    log(message, null, LogLevels.LOG_LEVEL_TRACE, true);
  }

  public void dump(String message, byte[] data) {
    // Before initialize, every dump is queued without filtering; after it, the message must match
    // a class filter as a prefix. Nothing is queued once destroyed is set.
    if ((initialized && !LogLevels.matchesFilter(message)) || destroyed) {
      return;
    }
    LogQueue.enqueue(new DumpTask(message, data, initialized));
  }

  public static synchronized void initialize() {
    if (initialized) {
      return;
    }
    initialized = true;
    // The writer starts only when a level above OFF is configured. Any failure is reported on
    // stdout and sets destroyed, so it does not stop the program.
    if (LogLevels.isLogging()) {
      try {
        LogWriter.startLogger();
      } catch(Throwable t) {
        System.out.println(PREFIX + "WARN Unable to write log file. This is not fatal. Cause: " + t.getClass().getName() + ": " + t.getMessage());
        if (LogLevels.isEnabled(LogLevels.LOG_LEVEL_TRACE)) {
          t.printStackTrace();
        }
        destroyed = true;
      }
    } else {
      // With logging off, records queued before initialization are discarded.
      LogQueue.clearQueue();
    }
  }

  private void log(String message, Throwable cause, int level, boolean crypt) {
    // A call with neither a message nor a cause logs nothing.
    if (message == null && cause == null) {
      return;
    }

    // With a cached level, the level check happens here and the record is tagged levelSet;
    // otherwise the record is queued without a level check.
    final boolean logOnlyIfLevelEnabled = maxLogLevel != null;
    if (logOnlyIfLevelEnabled) {
      if (!LogLevels.isEnabledAt(level, maxLogLevel.intValue()) || destroyed) {
        return;
      }
    } else if (initialized) {
      // logger was created before initialization: calculate its level now and issue a log event about it
      maxLogLevel = BoxedNumbers.box(LogLevels.levelFor(name));
      // This extra DEBUG record is queued only once per logger, because maxLogLevel is set just
      // above.
      LogQueue.enqueue(new LogRecord(LogLevels.LOG_LEVEL_DEBUG, Thread.currentThread().getName(), "Calculated maximum logging level after logger instance creation", "Core-Logger", false, true));
    }

    String msg = getMessage(message, cause);
    LogQueue.enqueue(new LogRecord(level, Thread.currentThread().getName(), msg, name, crypt, logOnlyIfLevelEnabled));
  }
  
  private void errorEcho(String message, Throwable cause, boolean crypt) {
    if (message == null && cause == null) {
      return;
    }

    // The console echo is printed before the record is queued, and the record still goes through
    // log's checks.
    if (canEcho()) {
      final String msg = getMessage(message, cause);
      final String time = getDateFormat().format(new Date());
      String levelStr = LogLevels.levelName(LogLevels.LOG_LEVEL_ERROR) + " ";
      System.err.println(time + " " + echoLogPrefix + levelStr + msg);
    }
    log(message, cause, LogLevels.LOG_LEVEL_ERROR, crypt);
  }

  private void logEcho(String message, Throwable cause, int level, boolean crypt) {
    if (message == null && cause == null) {
      return;
    }

    if (canEcho()) {
      final String msg = getMessage(message, cause);
      final String time = getDateFormat().format(new Date());
      // INFO lines carry no level word. Other levels print the trimmed name plus one space, so a
      // warning shows the time, the prefix, "WARN " and then the message.
      if (level == LogLevels.LOG_LEVEL_INFO) {
        System.out.println(time + " " + echoLogPrefix + msg);
      } else {
        String levelStr = LogLevels.levelName(level).trim() + " ";
        System.out.println(time + " " + echoLogPrefix + levelStr + msg);
      }
    }
    log(message, cause, level, crypt);
  }

  /**
   * Echo happens only when LogLevels.isEchoAllowed returns false.
   */
  private boolean canEcho() {
    return !LogLevels.isEchoAllowed();
  }

  /**
   * A message alone is returned unchanged. With a cause, the result is the message, ": " and the
   * full stack trace, or just the trace when the message is null. SneakyThrows lets any checked
   * exception from the body escape without being declared.
   */
  @SneakyThrows
  private static String getMessage(String message, Throwable cause) {
    if (message != null && cause == null) {
      return message;
    } else {
      StringWriter writer = new StringWriter();
      if (message != null) {
        StringWriterUtil.write(writer, message);
      }
      if (cause != null) {
        if (message != null) {
          StringWriterUtil.write(writer, ": ");
        }
        cause.printStackTrace(new PrintWriter(writer, true));
      }
      return writer.getBuffer().toString();
    }
  }

  private static DateFormat getDateFormat() {
    // A new formatter is made on each call, because SimpleDateFormat is not thread-safe and echo
    // may run on any thread.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
  }
}
