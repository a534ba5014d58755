package com.talnolio.jrebel.util;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The add-in's static log shortcuts, written to the JDeveloper log of the client logger.
 */
public final class Logger {

  private static final Log log = Log.getInstance(Logger.class);

  private Logger() {
  }

  public static void debug(String message) {
    log.debug(message);
  }

  public static void info(String message) {
    log.info(message);
  }

  public static void error(String message) {
    log.error(message);
  }

  public static void error(String message, Throwable t) {
    log.error(message, t);
  }
}
