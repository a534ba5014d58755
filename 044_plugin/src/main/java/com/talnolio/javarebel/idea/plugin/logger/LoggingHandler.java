package com.talnolio.javarebel.idea.plugin.logger;

/**
 * Where the plugin's log entries go; each entry comes with the {@link Log} of its area.
 */
public interface LoggingHandler {

  void error(String message, Log log);

  void warn(String message, Log log);

  void log(String message, Log log);

  void debug(String message, Log log);

  void error(Throwable exception, Log log);

  void warn(Throwable exception, Log log);

  void log(Throwable exception, Log log);

  void debug(Throwable exception, Log log);
}
