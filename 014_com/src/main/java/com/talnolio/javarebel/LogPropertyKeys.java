/*
 * Names the configuration keys for logging: general switches under rebel.log and per-level logger
 * settings under rebel.loggers. LogSettings reads several of the same key strings.
 */
package com.talnolio.javarebel;

public interface LogPropertyKeys extends RebelMarker {
  String LOG = "rebel.log";

  String LOG_TRACE = "rebel.log.trace";
        
  String LOG_PERF = "rebel.log.perf";
  String LOG_PERF_ON_EXIT = "rebel.log.perf_on_exit";
  String LOG_DUMP_STACK_TRACES = "rebel.log.dump_stack_traces";

  /**
   * Log to console. Defaults to true.
   */
  String LOG_STDOUT = "rebel.log.stdout";

  String LOG_SHOW_PLUGINS = "rebel.log.show_plugins";

  String LOGGERS_OFF = "rebel.loggers.off";
  String LOGGERS_ERROR = "rebel.loggers.error";
  String LOGGERS_WARN = "rebel.loggers.warn";
  String LOGGERS_INFO = "rebel.loggers.info";
  String LOGGERS_DEBUG = "rebel.loggers.debug";
  String LOGGERS_TRACE = "rebel.loggers.trace";

  /**
   * Holds the log file path template; FileLoggerThread replaces {time} in it and falls back to a
   * default when it is absent.
   */
  String LOG_FILE = "rebel.log.file";
        
  String LOG_LOCK = "rebel.log.lock";

  String LOG_FSNOTIFY = "rebel.log.fsnotify";

  String LOG_REQUEST = "rebel.log.request";

  String LOG_MONITOR_REGEX = "rebel.log.monitor.regex";
}
