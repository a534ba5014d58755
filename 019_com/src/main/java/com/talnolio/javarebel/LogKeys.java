/*
 * Holds the property names for logging settings as interface constants; code reads them by
 * implementing this interface or by qualifying the names with it.
 */
package com.talnolio.javarebel;

/**
 * Property keys for logging configuration.
 */
public interface LogKeys extends PropertyKeys {
  String logKey = "rebel.log";

  String traceKey = "rebel.log.trace";

  String perfKey = "rebel.log.perf";

  String perfOnExitKey = "rebel.log.perf_on_exit";

  String dumpStackTracesKey = "rebel.log.dump_stack_traces";

  String stdoutKey = "rebel.log.stdout";

  String showPluginsKey = "rebel.log.show_plugins";

  String loggersOffKey = "rebel.loggers.off";

  String loggersErrorKey = "rebel.loggers.error";

  String loggersWarnKey = "rebel.loggers.warn";

  String loggersInfoKey = "rebel.loggers.info";

  String loggersDebugKey = "rebel.loggers.debug";

  String loggersTraceKey = "rebel.loggers.trace";

  String logFileKey = "rebel.log.file";

  /**
   * RebelEnvironment reads this same name as a string literal, so renaming the key here does not
   * change that lookup.
   */
  String logRollKey = "rebel.log.roll";
  
  String logLockKey = "rebel.log.lock";
  
  String logAppendKey = "rebel.log.append";
  
  String fsnotifyKey = "rebel.log.fsnotify";
  
  String requestKey = "rebel.log.request";
  
  String monitorRegexKey = "rebel.log.monitor.regex";

}
