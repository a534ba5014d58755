package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.Configuration;

/**
 * A named logger of the JDI wrapper library.
 */
public abstract class Logger {

  public abstract boolean isEnabled();

  public abstract void log(String str);

  public abstract void error(Throwable ex);

  /**
   * A logger that writes through the logger factory of the configuration in force at each call,
   * so a configuration installed later also takes the loggers that classes keep in static fields.
   */
  public static Logger getLogger(final String name) {
    return new Logger() {
      private LoggerFactory factory;
      private Logger delegate;

      private synchronized Logger current() {
        LoggerFactory f = Configuration.getInstance().getLoggerFactory();
        if (delegate == null || f != factory) {
          factory = f;
          delegate = f.getLogger(name);
        }
        return delegate;
      }

      public boolean isEnabled() {
        return current().isEnabled();
      }

      public void log(String str) {
        current().log(str);
      }

      public void error(Throwable ex) {
        current().error(ex);
      }
    };
  }
}
