/*
 * Adapts the debugger library's logging to the shared Log: each name gets one cached Logger that
 * writes messages at trace level only when trace is enabled, and always passes errors on.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.talnolio.jdi.util.log.Logger;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.util.HashMap;

import org.zeroturnaround.jrebel.client.logger.Log;

public class IntellijLoggerFactory extends LoggerFactory {

  /**
   * Static, so every instance of this factory shares one cache keyed by name.
   */
  private static final HashMap<String, Logger> debuggerLoggers = new HashMap<String, Logger>();

  private static final Log log = Log.getInstance(IntellijLoggerFactory.class);

  @Override
  public Logger getLogger(String name) {
    // The logger is built only on the first request for a name, and later calls return that same
    // instance.
    if (!debuggerLoggers.containsKey(name)) {
      debuggerLoggers.put(name, new Logger() {
        public boolean isEnabled() {
          return Log.canLog(Log.LogLevel.TRACE);
        }

        public void log(String str) {
          // The trace check runs on every call, so a change of log level takes effect without
          // rebuilding the logger.
          if (isEnabled()) {
            log.trace(str);
          }
        }

        public void error(Throwable ex) {
          log.error(ex);
        }
      });
    }

    return debuggerLoggers.get(name);
  }

}
