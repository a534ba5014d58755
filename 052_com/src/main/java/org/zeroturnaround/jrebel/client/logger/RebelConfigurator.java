/*
 * Configures Logback in two phases. At startup every root-logger event is kept in a static buffer.
 * Once Log reports a product, the buffering appender rebuilds the root logger with a rolling file
 * appender, a console appender or both, and a level read from configuration properties. It then
 * replays the buffered events through the new appenders. The first LoggerContext handed to
 * configure is kept in a static field, and the replay and the level accessors all go through it.
 */
package org.zeroturnaround.jrebel.client.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.Configurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.helpers.NOPAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.FileSize;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class RebelConfigurator extends ContextAwareBase implements Configurator {

  /** Log messages buffered before the system gets initialized. */
  private static final List<ILoggingEvent> bufferedLogMessages = Collections.synchronizedList(new ArrayList<>());

  private static final String BUFFERED_APPENDER = "BUFFERED_APPENDER";

  /**
   * Set only by the first configure call. popBufferedLogMessages, getLogLevel and setLogLevel
   * dereference it, so configure must have run before any of them is called.
   */
  private static volatile LoggerContext defaultContext = null;

  /** {@inheritDoc} */
  @Override
  public ExecutionStatus configure(final LoggerContext context) {
    // Later contexts are still set to buffer their own events, but replay always targets this
    // first context.
    if (defaultContext == null) {
      defaultContext = context;
    }

    configureBufferedContext(context);
    // Stops Logback from running any further configurator, so the buffering setup is the only
    // initial configuration.
    return ExecutionStatus.DO_NOT_INVOKE_NEXT_IF_ANY;
  }

  /**
   * Configure logback to write logs temporarily to a buffer until the product is known
   *
   * @param firstContext {@link LoggerContext}
   */
  private static void configureBufferedContext(final LoggerContext firstContext) {
    final Logger logger = firstContext.getLogger("root");

    // ALL lets every event reach the buffer; the real level is set later by
    // readLogLevelFromProperties.
    logger.setLevel(Level.ALL);
    final AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {

      @Override
      protected void append(final ILoggingEvent loggingEvent) {
        // The lock is held across add, init and replay, so no event can slip in between the switch
        // and the drain.
        synchronized (bufferedLogMessages) {
          bufferedLogMessages.add(loggingEvent);
          // To be sure that configure does not go for loop
          if (Log.getProduct() != null && logger.getAppender(BUFFERED_APPENDER) != null) {
            // init detaches this appender, so the getAppender check above fails after the switch.
            // The event just added is part of the replay.
            init(Log.getProduct(), firstContext);
            // popping out should be inside synchronized (bufferedLogMessages)
            popBufferedLogMessages();
          }
        }
      }
    };
    appender.setName(BUFFERED_APPENDER);
    appender.setContext(firstContext);
    appender.start();
    // Removes any appenders already on root, so only the buffer receives events until the product
    // is known.
    logger.detachAndStopAllAppenders();
    logger.addAppender(appender);
  }

  /**
   * Initialise logger context, remove all appenders, including temporary appender added previously in
   * {@link RebelConfigurator}
   *
   * @param product which is used for getting specific logger configurations
   * @param loggerContext {@link LoggerContext}
   */
  private static synchronized void init(Log.Product product, final LoggerContext loggerContext) {
    final Logger logger = loggerContext.getLogger("root");
    // Removes the buffering appender and any appenders from an earlier init, so nothing is
    // attached twice.
    logger.detachAndStopAllAppenders();
    // File logging is on unless disabled; console logging is off unless enabled.
    if (RebelConf.getBooleanOrDefault("rebel.ide.log.file", true)) {
      configureRollingAppender(product, loggerContext, logger);
    }
    if (RebelConf.getBooleanOrDefault("rebel.ide.log.sysout", false)) {
      configureSysoutAppender(loggerContext, logger);
    }
    readLogLevelFromProperties(product, loggerContext, logger);
  }

  /**
   * Adds a size based rolling file appender; on failure a no-op appender is added instead.
   *
   * @param product which is used for getting specific logger configurations
   * @param loggerContext {@link LoggerContext}
   * @param logger {@link Logger}
   */
  private static void configureRollingAppender(Log.Product product, LoggerContext loggerContext, Logger logger) {
    try {
      PatternLayoutEncoder encoder = createEncoder(loggerContext);

      String logFilePrefixFromArgs = RebelConf.getProperty("rebel.ide.log.file_prefix");
      // For example, a prefix property "ide" gives ide.log as the active file and ide.1.log to
      // ide.3.log as backups. Without the property, the product's own name start is used.
      String logFilePrefix = logFilePrefixFromArgs == null ? product.getLogNameStart() : logFilePrefixFromArgs;
      Log.setIdeLogFileName(logFilePrefix + ".log");
      Log.setIdeBackupLogFilePrefix(logFilePrefix);

      File logDirectory = JRebelConfiguration.getUserHomeDir();
      if (product == Log.Product.STANDALONE) {
        try {
          /*
           * For standalone, the logs are put to the directory the client.jar is loaded from.
           */
          logDirectory = new File(
              RebelConfigurator.class.getProtectionDomain().getCodeSource().getLocation().toURI()
          );
          // The code source location may be the jar file itself, in which case its parent
          // directory is used. On URISyntaxException the user home directory stays.
          if (!logDirectory.isDirectory()) {
            logDirectory = logDirectory.getParentFile();
          }
        } catch (URISyntaxException e) { }
      }

      String logFilePath = new File(logDirectory, Log.getIdeLogFileName()).getAbsolutePath();
      String backupLogFilePath = new File(logDirectory, logFilePrefix + ".%i.log").getAbsolutePath();

      RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
      appender.setContext(loggerContext);
      appender.setFile(logFilePath);
      appender.setEncoder(encoder);

      // DENY HTTP wire/header logs, and logs made by jetty library at debug level and below
      appender.addFilter(new Filter<ILoggingEvent>() {
        @Override
        public FilterReply decide(ILoggingEvent event) {
          String loggerName = event.getLoggerName();
          // Wire, header and client5 impl loggers are dropped from the file at every level. Jetty
          // loggers under that prefix are dropped only when the event level is DEBUG or finer.
          if (loggerName.startsWith("org.apache.http.wire") ||
              loggerName.startsWith("org.apache.http.headers") ||
              loggerName.startsWith("org.apache.hc.client5.http.wire") ||
              loggerName.startsWith("org.apache.hc.client5.http.impl")) {
            return FilterReply.DENY;
          }
          else if (Level.DEBUG.isGreaterOrEqual(event.getLevel()) && loggerName.startsWith("com.talnolio.jrebel.bundled.org.eclipse.jetty")) {
            return FilterReply.DENY;
          }
          return FilterReply.NEUTRAL;
        }
      });

      SizeBasedTriggeringPolicy<ILoggingEvent> policy = new SizeBasedTriggeringPolicy<>();
      // 20 × 1024 × 1024 = 20,971,520 bytes before a roll is triggered.
      policy.setMaxFileSize(new FileSize(20 * 1024 * 1024));
      policy.start();

      appender.setTriggeringPolicy(policy);

      // Window 1..3: on each roll the current file becomes index 1 and older backups shift up;
      // whatever would pass index 3 is discarded.
      FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
      rollingPolicy.setMinIndex(1);
      rollingPolicy.setMaxIndex(3);
      rollingPolicy.setFileNamePattern(backupLogFilePath);
      rollingPolicy.setContext(loggerContext);

      appender.setRollingPolicy(rollingPolicy);
      // The policy is linked to the appender in both directions and started before the appender.
      rollingPolicy.setParent(appender);

      rollingPolicy.start();
      appender.start();

      logger.addAppender(appender);
    } catch (Throwable t) {
      // On any failure, root still gets a started no-op appender. The empty names tell Log there
      // is no log file.
      NOPAppender<ILoggingEvent> appender = new NOPAppender<>();
      appender.start();
      logger.addAppender(appender);

      Log.setIdeLogFileName("");
      Log.setIdeBackupLogFilePrefix("");
    }
  }

  /**
   * Unlike the file filter, this one drops the HTTP wire, header and impl loggers only at DEBUG or
   * finer, and does not filter jetty. All failures are swallowed.
   */
  static void configureSysoutAppender(final LoggerContext loggerContext, final Logger logger) {
    try {
      PatternLayoutEncoder devConsolePattern = new PatternLayoutEncoder();
      devConsolePattern.setPattern("%date %level [%.-40t] %logger{10} --- %msg%n");
      devConsolePattern.setContext(loggerContext);
      devConsolePattern.start();

      ConsoleAppender<ILoggingEvent> devConsole = new ConsoleAppender<>();
      devConsole.setContext(loggerContext);
      devConsole.setEncoder(devConsolePattern);
      devConsole.addFilter(new Filter<ILoggingEvent>() {
        @Override
        public FilterReply decide(ILoggingEvent event) {
          String loggerName = event.getLoggerName();
          if (Level.DEBUG.isGreaterOrEqual(event.getLevel()) &&
            (loggerName.startsWith("org.apache.http.wire") ||
                loggerName.startsWith("org.apache.http.headers") ||
                loggerName.startsWith("org.apache.hc.client5.http.wire") ||
                loggerName.startsWith("org.apache.hc.client5.http.impl"))) {
            return FilterReply.DENY;
          }
          return FilterReply.NEUTRAL;
        }
      });

      devConsole.start();
      logger.addAppender(devConsole);
    } catch (Throwable e) { // NOSONAR
      // ignored, console logging is optional
    }
  }

  /**
   * The encoder is started before it is returned, so callers can attach it directly.
   */
  public static PatternLayoutEncoder createEncoder(LoggerContext loggerContext) {
    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
    encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%.-40t] %logger{35} - %msg%n");
    encoder.setContext(loggerContext);
    encoder.start();
    return encoder;
  }

  /**
   * Read log level defined in "rebel.ide.log" property. For backwards compatibility values of "true" and "false" are
   * supported.
   *
   * @param product determines the default log level and the product specific log level property.
   * @param loggerContext {@link LoggerContext}
   * @param logger {@link Logger}
   */
  private static void readLogLevelFromProperties(Log.Product product, LoggerContext loggerContext, Logger logger) {
    // The default is TRACE for STANDALONE and INFO for every other product.
    Log.LogLevel logLevel = product == Log.Product.STANDALONE ? Log.LogLevel.TRACE : Log.LogLevel.INFO;

    // Product specific log level
    String logLevelFromProperties = RebelConf.getProperty("rebel.ide.log");
    // The generic rebel.ide.log property takes precedence over the product-specific one.
    if (logLevelFromProperties == null) {
      logLevelFromProperties = RebelConf.getProperty(product.getLogLevelProperty());
    }
    if (logLevelFromProperties != null) {
      final String level = replaceCoreLevels(logLevelFromProperties);
      try {
        logLevel = Log.LogLevel.valueOf(level.toUpperCase());
      } catch (IllegalArgumentException e) {
        // An unknown name keeps the default level chosen above.
        loggerContext.getLogger(Log.class).error("Invalid logLevel {}", logLevelFromProperties);
      }
    }

    // Also take into account "rebel.log" property's log level; the more verbose level wins
    Log.LogLevel agentLogLevel = logLevel;
    try {
      String agentLevelFromProperties = RebelConf.getProperty("rebel.log");
      if (agentLevelFromProperties != null) {
        agentLogLevel = Log.LogLevel.valueOf(replaceCoreLevels(agentLevelFromProperties).toUpperCase());
      }
    } catch (Throwable ignored) {
    }

    // The finer level wins. For example, logLevel INFO with rebel.log=DEBUG gives INFO ≥ DEBUG, so
    // root gets DEBUG. If rebel.log is missing or invalid, agentLogLevel equals logLevel and that
    // level is used.
    if (logLevel.logbackLevel.isGreaterOrEqual(agentLogLevel.logbackLevel)) {
      logger.setLevel(agentLogLevel.logbackLevel);
    }
    else {
      logger.setLevel(logLevel.logbackLevel);
    }
  }

  /**
   * Maps "false" to OFF and "true" to INFO, ignoring case; any other text is returned unchanged.
   */
  private static String replaceCoreLevels(String level) {
    if (level.equalsIgnoreCase("false")) {
      return Log.LogLevel.OFF.name();
    }
    else if (level.equalsIgnoreCase("true")) {
      return Log.LogLevel.INFO.name();
    }
    return level;
  }

  /** Log all buffered log messages and clear the buffer. */
  public static void popBufferedLogMessages() {
    final List<ILoggingEvent> events;
    synchronized (bufferedLogMessages) {
      // Copying and clearing under the lock empties the buffer exactly once, even if another
      // thread is draining at the same time.
      events = new ArrayList<>(bufferedLogMessages);
      bufferedLogMessages.clear();
    }
    for (ILoggingEvent event : events) {
      // callAppenders hands events straight to the appenders, skipping the logger's level check;
      // appender filters still apply.
      defaultContext.getLogger("root").callAppenders(event);
    }
  }

  static Level getLogLevel() {
    return defaultContext.getLogger("root").getLevel();
  }

  public static void setLogLevel(String level) {
    // Logback's Level.valueOf falls back to DEBUG for an unrecognised name.
    defaultContext.getLogger("root").setLevel(Level.valueOf(level));
  }

  public static LoggerContext getDefaultContext() {
    return defaultContext;
  }
}
