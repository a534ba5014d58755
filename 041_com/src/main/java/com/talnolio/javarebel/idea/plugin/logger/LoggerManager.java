package com.talnolio.javarebel.idea.plugin.logger;

/**
 * Hands out the plugin's loggers, one per area.
 */
public class LoggerManager {

  private static final LoggerManager instance = new LoggerManager();

  private LoggerManager() {
  }

  public static LoggerManager getInstance() {
    return instance;
  }

  public Log getLogger(String area) {
    return Log.getInstance(area);
  }
}
