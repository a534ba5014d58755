package com.talnolio.jdi.util.log;

/**
 * Loggers that are never enabled and write nothing.
 */
public class NopLoggerFactory extends LoggerFactory {

  private static final Logger NOP = new Logger() {
    public boolean isEnabled() {
      return false;
    }

    public void log(String str) {
    }

    public void error(Throwable ex) {
    }
  };

  @Override
  public Logger getLogger(String name) {
    return NOP;
  }
}
