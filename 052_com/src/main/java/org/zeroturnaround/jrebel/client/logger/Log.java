package org.zeroturnaround.jrebel.client.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * Logger of the IDE plug-ins and of the standalone tools. Messages go through SLF4J to the logback
 * context that {@link RebelConfigurator} sets up; until {@link #init(Product)} names the product,
 * that context buffers them.
 */
public class Log {

  /** The product that writes the log: it names the log file and the log level property. */
  public enum Product {
    INTELLIJ("jrebel-intellij", "rebel.ide.log.intellij"),
    JDEVELOPER("jrebel-jdeveloper", "rebel.ide.log.jdeveloper"),
    STANDALONE("jrebel-standalone", "rebel.ide.log.standalone");

    private final String logNameStart;
    private final String logLevelProperty;

    Product(String logNameStart, String logLevelProperty) {
      this.logNameStart = logNameStart;
      this.logLevelProperty = logLevelProperty;
    }

    public String getLogNameStart() {
      return logNameStart;
    }

    public String getLogLevelProperty() {
      return logLevelProperty;
    }
  }

  /** Levels with the number that the settings store and the logback level they stand for. */
  public enum LogLevel {
    OFF(0, Level.OFF),
    ERROR(2, Level.ERROR),
    WARN(3, Level.WARN),
    INFO(4, Level.INFO),
    DEBUG(5, Level.DEBUG),
    TRACE(6, Level.TRACE);

    public final int value;
    public final Level logbackLevel;

    LogLevel(int value, Level logbackLevel) {
      this.value = value;
      this.logbackLevel = logbackLevel;
    }
  }

  private static volatile Product product;
  private static volatile String ideLogFileName = "";
  private static volatile String ideBackupLogFilePrefix = "";

  private final org.slf4j.Logger logger;
  /** Whether the logger lives in logback's default context, whose level {@link #setLogLevel} sets. */
  private final boolean defaultContext;

  public Log(Class<?> klass) {
    this(LoggerFactory.getLogger(klass), true);
  }

  protected Log(org.slf4j.Logger logger, boolean defaultContext) {
    this.logger = logger;
    this.defaultContext = defaultContext;
  }

  public static Log getInstance(@NotNull Class<?> klass) {
    return new Log(klass);
  }

  /**
   * Names the product. The buffering appender of {@link RebelConfigurator} sees it with the next
   * message, installs the real appenders and replays what it held.
   */
  public static synchronized void init(@NotNull Product product) {
    if (Log.product != null) {
      return;
    }
    Log.product = product;
    getInstance(Log.class).info("Logging initialized for {}", product);
  }

  /** Logs to the given file only, at the given level (tools that run outside an IDE). */
  public static synchronized void standaloneInit(@NotNull File logFile, @NotNull LogLevel level) {
    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    Logger root = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    root.detachAndStopAllAppenders();
    FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
    appender.setContext(context);
    appender.setFile(logFile.getAbsolutePath());
    appender.setAppend(true);
    appender.setEncoder(RebelConfigurator.createEncoder(context));
    appender.start();
    root.addAppender(appender);
    root.setLevel(level.logbackLevel);
    product = Product.STANDALONE;
    ideLogFileName = logFile.getName();
  }

  public static Product getProduct() {
    return product;
  }

  public static void setLogLevel(@NotNull LogLevel level) {
    RebelConfigurator.setLogLevel(level.logbackLevel.toString());
  }

  /** Whether a message of the given level reaches the log now. */
  public static boolean canLog(@NotNull LogLevel level) {
    return level != LogLevel.OFF && getInstance(Log.class).isEnabled(level);
  }

  public static String getIdeLogFileName() {
    return ideLogFileName;
  }

  static void setIdeLogFileName(String name) {
    ideLogFileName = name;
  }

  public static String getIdeBackupLogFilePrefix() {
    return ideBackupLogFilePrefix;
  }

  static void setIdeBackupLogFilePrefix(String prefix) {
    ideBackupLogFilePrefix = prefix;
  }

  protected static PatternLayoutEncoder createEncoder(LoggerContext loggerContext) {
    return RebelConfigurator.createEncoder(loggerContext);
  }

  /** The most verbose level that this log writes. */
  public LogLevel getLogLevel() {
    Level level;
    if (defaultContext) {
      level = RebelConfigurator.getDefaultContext() == null
          ? ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).getEffectiveLevel()
          : RebelConfigurator.getLogLevel();
    } else {
      level = ((Logger) logger).getEffectiveLevel();
    }
    LogLevel result = LogLevel.OFF;
    for (LogLevel l : LogLevel.values()) {
      if (l != LogLevel.OFF && l.logbackLevel.isGreaterOrEqual(level)) {
        result = l;
      }
    }
    return result;
  }

  private boolean isEnabled(LogLevel level) {
    return getLogLevel().value >= level.value;
  }

  /** Text of a throwable for a log line: its message, or its class name when it has none. */
  protected static String getMessage(Throwable t) {
    return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
  }

  public boolean isTraceEnabled() {
    return isEnabled(LogLevel.TRACE);
  }

  public boolean isDebugEnabled() {
    return isEnabled(LogLevel.DEBUG);
  }

  public void trace(String msg, Object... args) {
    if (isEnabled(LogLevel.TRACE)) {
      logger.trace(msg, args);
    }
  }

  public void trace(String msg, Throwable t) {
    if (isEnabled(LogLevel.TRACE)) {
      logger.trace(msg, t);
    }
  }

  public void trace(Throwable t) {
    if (isEnabled(LogLevel.TRACE)) {
      logger.trace(getMessage(t), t);
    }
  }

  public void debug(String msg, Object... args) {
    if (isEnabled(LogLevel.DEBUG)) {
      logger.debug(msg, args);
    }
  }

  public void debug(String msg, Throwable t) {
    if (isEnabled(LogLevel.DEBUG)) {
      logger.debug(msg, t);
    }
  }

  public void debug(Throwable t) {
    if (isEnabled(LogLevel.DEBUG)) {
      logger.debug(getMessage(t), t);
    }
  }

  public void info(String msg, Object... args) {
    if (isEnabled(LogLevel.INFO)) {
      logger.info(msg, args);
    }
  }

  public void info(String msg, Throwable t) {
    if (isEnabled(LogLevel.INFO)) {
      logger.info(msg, t);
    }
  }

  public void warn(String msg, Object... args) {
    if (isEnabled(LogLevel.WARN)) {
      logger.warn(msg, args);
    }
  }

  public void warn(String msg, Throwable t) {
    if (isEnabled(LogLevel.WARN)) {
      logger.warn(msg, t);
    }
  }

  public void warn(Throwable t) {
    if (isEnabled(LogLevel.WARN)) {
      logger.warn(getMessage(t), t);
    }
  }

  public void error(String msg, Object... args) {
    if (isEnabled(LogLevel.ERROR)) {
      logger.error(msg, args);
    }
  }

  public void error(String msg, Throwable t) {
    if (isEnabled(LogLevel.ERROR)) {
      logger.error(msg, t);
    }
  }

  public void error(Throwable t) {
    if (isEnabled(LogLevel.ERROR)) {
      logger.error(getMessage(t), t);
    }
  }
}
