/*
 * Logs licensing messages through a logback LoggerContext of its own, apart from any other logback
 * setup. The static initializer gives the context's root logger a file appender that writes
 * jrebel-licensing.log in the JRebel user home directory. If that setup throws, a no-op appender
 * is attached instead, so log calls are discarded. Each instance takes a logger with the given
 * name from this context.
 */
package com.talnolio.licensing;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.helpers.NOPAppender;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;

public final class LicensingLog extends Log {
  public static final String JREBEL_LICENSING_LOG_FILENAME = "jrebel-licensing.log";
  private static volatile boolean initialized = false;
  private static final LoggerContext loggerContext = new LoggerContext();

  static {
    init();
  }

  private static void init() {
    // The flag is set before setup starts, so a setup that fails falls back once and is not
    // retried.
    if (initialized) {
      return;
    }

    initialized = true;

    // Appenders go on the root logger, so every named logger from getInstance writes through them.
    Logger logger = loggerContext.getLogger("root");

    try {
      PatternLayoutEncoder encoder = createEncoder(loggerContext);
      FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
      appender.setContext(loggerContext);

      String logFilePath = new File(
        JRebelCommon.getUserHomeDir(),
        JREBEL_LICENSING_LOG_FILENAME).getAbsolutePath();

      appender.setFile(logFilePath);
      appender.setEncoder(encoder);
      appender.start();
      logger.addAppender(appender);
    }
    catch (Throwable e) {
      NOPAppender<ILoggingEvent> noopAppender = new NOPAppender<ILoggingEvent>();
      noopAppender.start();
      logger.addAppender(noopAppender);
    }
  }

  public static LicensingLog getInstance(@NotNull String name) {
    return new LicensingLog(name);
  }

  private LicensingLog(String name) {
    super(loggerContext.getLogger(name), false);
  }

  @Override
  public LogLevel getLogLevel() {
    // Always reports INFO, whatever level the logback context is configured with.
    return LogLevel.INFO;
  }
}
