package com.talnolio.javarebel;

public interface LogSettingKeys extends RebelMarker {

	/**
	 * Log level configuration option.
	 */
	String LOG_KEY = "rebel.log";
	
	/**
	 * Trace all log messages configuration option.
	 */
	String TRACE_KEY = "rebel.log.trace";

	String PERF_KEY = "rebel.log.perf";
	
	String PERF_ON_EXIT_KEY = "rebel.log.perf_on_exit";

	/**
	 * Value in seconds.
	 */
	String DUMP_STACK_TRACES_KEY = "rebel.log.dump_stack_traces";
	
	/**
	 * Enables echoing log messages to the console.
	 */
	String STDOUT_KEY = "rebel.log.stdout";
	
	String SHOW_PLUGINS_KEY = "rebel.log.show_plugins";
	
	String MINIMIZE_BANNER_KEY = "rebel.log.minimize_banner";
	
	String TIMESTAMP_KEY = "rebel.log.timestamp";

	/**
	 * Turns off logging for the specified classes and/or packages.
	 */
	String LOGGERS_OFF_KEY = "rebel.loggers.off";
	
	/**
	 * Turns on logging for the specified classes and/or packages at ERROR and below.
	 */
	String LOGGERS_ERROR_KEY = "rebel.loggers.error";
	
	/**
	 * Turns on logging for the specified classes and/or packages at WARN and below.
	 */
	String LOGGERS_WARN_KEY = "rebel.loggers.warn";
	
	/**
	 * Turns on logging for the specified classes and/or packages at INFO and below.
	 */
	String LOGGERS_INFO_KEY = "rebel.loggers.info";
	
	/**
	 * Turns on logging for the specified classes and/or packages at DEBUG and below.
	 */
	String LOGGERS_DEBUG_KEY = "rebel.loggers.debug";
	
	/**
	 * Turns on logging for the specified classes and/or packages with maximum logging level.
	 */
	String LOGGERS_TRACE_KEY = "rebel.loggers.trace";
	
	/**
	 * Logging output location.
	 */
	String FILE_KEY = "rebel.log.file";
	
	String LOCK_KEY = "rebel.log.lock";

	/**
	 * Outputs a current thread name in each log entry.
	 */
	String THREAD_NAME_KEY = "rebel.log.thread_name";
	
	String APPEND_KEY = "rebel.log.append";

	String FSNOTIFY_KEY = "rebel.log.fsnotify";

	String REQUEST_KEY = "rebel.log.request";

	String MONITOR_REGEX_KEY = "rebel.log.monitor.regex";
	
}
