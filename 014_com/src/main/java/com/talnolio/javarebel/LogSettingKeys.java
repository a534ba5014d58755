/*
 * Names the configuration keys that control logging. They cover the main switch and trace output,
 * performance logging, stack-trace dumps, console and plugin output, per-level logger lists, and
 * log-file handling such as rolling, locking, appending and file-system notification.
 */
package com.talnolio.javarebel;

public interface LogSettingKeys extends RebelMarker {
    String logKey = "rebel.log";
    String logTraceKey = "rebel.log.trace";

    String logPerfKey = "rebel.log.perf";
    String logPerfOnExitKey = "rebel.log.perf_on_exit";

    String logDumpStackTracesKey = "rebel.log.dump_stack_traces";

    String logStdoutKey = "rebel.log.stdout";
    String logShowPluginsKey = "rebel.log.show_plugins";

    /**
     * One key per logging level, from off through trace.
     */
    String loggersOffKey = "rebel.loggers.off";
    String loggersErrorKey = "rebel.loggers.error";
    String loggersWarnKey = "rebel.loggers.warn";
    String loggersInfoKey = "rebel.loggers.info";
    String loggersDebugKey = "rebel.loggers.debug";
    String loggersTraceKey = "rebel.loggers.trace";

    String logFileKey = "rebel.log.file";
    String logRollKey = "rebel.log.roll";
    String logLockKey = "rebel.log.lock";
    String logAppendKey = "rebel.log.append";
    String logFsnotifyKey = "rebel.log.fsnotify";
    String logRequestKey = "rebel.log.request";
    String logMonitorRegexKey = "rebel.log.monitor.regex";
}
