package com.talnolio.jrebel.ide.jdev;

import com.talnolio.jdi.util.log.Logger;
import com.talnolio.jdi.util.log.LoggerFactory;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Writes the debugger loggers of JDeveloper to the plugin's Log.
 */
public class JDLoggerFactory extends LoggerFactory {

  private static final Log log = Log.getInstance(JDLoggerFactory.class);

  private static final JDLoggerFactory instance = new JDLoggerFactory();

  /**
   * The factory while the plugin's Log traces, else null.
   */
  public static JDLoggerFactory get() {
    return Log.canLog(Log.LogLevel.TRACE) ? instance : null;
  }

  @Override
  public Logger getLogger(final String name) {
    return new Logger() {
      public boolean isEnabled() {
        return Log.canLog(Log.LogLevel.TRACE);
      }

      public void log(String str) {
        if (isEnabled()) {
          log.trace("[" + name + "] " + str);
        }
      }

      public void error(Throwable ex) {
        log.error(ex);
      }
    };
  }
}
